package hu.miraria.guideathand.cards.model;

import java.io.Serializable;

/**
 * The kind of card a Record holds, by the name the card service gives it; serialized with the Record.
 */
public class CardType implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	public CardType(String name) {
		this.name = name;
	}
}
