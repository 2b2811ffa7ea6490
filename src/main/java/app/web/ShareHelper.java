package app.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import hu.miraria.guideathand_varmuzeum.R;

/**
 * Wires the share buttons of the share panel to send intents (through the system's chooser).
 */
public class ShareHelper {

	/**
	 * share_panel_link_button shares the link with its title and description; imageUrl, when
	 * given, is attached.
	 */
	public static void initShareLink(final Activity activity, String description, String title, String link,
			String imageUrl) {
		Intent send = textIntent("text/plain", title, description + "\n" + link, imageUrl);
		activity.findViewById(R.id.share_panel_link_button).setOnClickListener(v -> share(activity, send));
	}

	/**
	 * share_panel_text_button sends the text as a message.
	 */
	public static void initShareText(final Activity activity, String text) {
		Intent send = textIntent("text/plain", null, text, null);
		activity.findViewById(R.id.share_panel_text_button).setOnClickListener(v -> share(activity, send));
	}

	/**
	 * share_panel_mail_button sends an e-mail with the subject and body; imageUrl, when given, is
	 * attached.
	 */
	public static void initShareMail(final Activity activity, String subject, String body, String imageUrl) {
		Intent send = textIntent("message/rfc822", subject, body, imageUrl);
		activity.findViewById(R.id.share_panel_mail_button).setOnClickListener(v -> share(activity, send));
	}

	private static Intent textIntent(String type, String subject, String text, String imageUrl) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType(type);
		if (subject != null) {
			send.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		send.putExtra(Intent.EXTRA_TEXT, text);
		if (imageUrl != null) {
			send.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl));
		}
		return send;
	}

	private static void share(Activity activity, Intent send) {
		activity.startActivity(Intent.createChooser(send, null));
	}
}
