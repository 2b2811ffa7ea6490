/*
 * Carries no fields; its fixed serialVersionUID keeps stored Records readable after the class
 * changes.
 */
package hu.miraria.guideathand.cards.model;

import java.io.Serializable;

/**
 * The kind of card a Record holds; serialized with the Record.
 */
public class CardType implements Serializable {
	private static final long serialVersionUID = 1L;
}
