/*
 * Turns the scanned ticket bytes passed in as an intent extra into a JSON object via TicketParser,
 * renders its fields as HTML in a WebView, decides whether the ticket is acceptable now, and
 * alerts the inspector with a warning dialog plus bad beep or a toast plus good beep. The verdict
 * starts as OK and is overwritten by checks run in a fixed order (expiry, valid-from, purchase
 * after the stored scan blockage, earlier scan), so the last matching check decides the message.
 * The ticket is then saved through DiskTicketManager. Any exception during this work shows an
 * error dialog whose dismissal closes the activity. The buttons rescan through MainActivity, call
 * the ticket's phone number, or check a ticket by code.
 */
package cz.dortanor.kordis.revizor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public final class TicketDetailActivity extends RoboActivity {

	/**
	 * Intent extra key; when true, an earlier recorded scan of the same UniqueId does not turn the
	 * verdict into AlreadyScanned.
	 */
	public static final String IGNORE_DUPLICATE = "cz.dortanor.kordis.IgnoreDuplicate";
	/**
	 * Raw scanned payload from the intent extra named by EXTRA_TICKET_DATA, handed unchanged to
	 * TicketParser.getTicketData.
	 */
	@InjectExtra(EXTRA_TICKET_DATA)
	private byte[] ticketData;
	private final static String TAG = TicketDetailActivity.class.getSimpleName();
	private final static String PACKAGE_NAME = TicketDetailActivity.class.getPackage().getName();
	@InjectView(R.id.detail_ticket_text)
	private WebView ticketTextDetail;
	@InjectView(R.id.detail_againButton)
	private Button againButton;
	@InjectView(R.id.detail_verifyCode)
	private Button verifyCodeButton;
	@InjectView(R.id.detail_callButton)
	private Button callbackButton;

	/**
	 * Vibrates for 500 ms, then plays the OK sound; any exception, including a null player from
	 * MediaPlayer.create, is only logged so the success toast is unaffected.
	 */
	private void beepOk() {
		try {
			final Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			v.vibrate(500);
			final MediaPlayer mp = MediaPlayer.create(this, R.raw.beep_ok);
			mp.setOnCompletionListener(RELEASE_WHEN_DONE);
			mp.start();
		} catch (Exception ex) {
			Log.d(TAG, "Error while beeping: " + ex.getMessage());
		}
	}

	/**
	 * Runs inside the caller's try and also in its catch; a sound that cannot be prepared is
	 * skipped, so nothing escapes onCreate.
	 */
	private void beepBad() {
		final MediaPlayer mp = MediaPlayer.create(this, R.raw.beep_bad);
		if (mp != null) {
			mp.setOnCompletionListener(RELEASE_WHEN_DONE);
			mp.start();
		}
	}

	/**
	 * Shared by both beeps: each beep creates a new MediaPlayer, and this listener releases it
	 * once playback completes.
	 */
	private static final MediaPlayer.OnCompletionListener RELEASE_WHEN_DONE = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.detail);

		// Starts MainActivity with SCAN_NOW set so another ticket can be scanned straight away.
		againButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(TicketDetailActivity.this, MainActivity.class);
				intent.putExtra(MainActivity.SCAN_NOW, true);
				TicketDetailActivity.this.startActivity(intent);
			}
		});
		// Stays disabled unless the ticket JSON has a Phone key, which attaches the call handler
		// below.
		callbackButton.setEnabled(false);

		StringBuilder sb = new StringBuilder();

		// On Honeycomb and later the body has no background colour because the WebView is made
		// transparent further down; older versions get an explicit black background behind the
		// white text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			sb.append("<body style='color: white;font-size: 120%;'>");
		} else {
			sb.append("<body style='color: white;background-color: black; font-size: 120%;'>");
		}

		// Each later check may overwrite this value, so the last match wins: a ticket that is both
		// expired and already scanned ends as AlreadyScanned.
		TicketState ticketState = TicketState.OK;
		try {
			// Declared outside the UniqueId branch so the AlreadyScanned dialog can show when the
			// earlier scan happened.
			Date lastScan = null;
			final JSONObject jsonObject = TicketParser.getTicketData(this, ticketData);
			final String ticketCategory = jsonObject.getString("TicketCategory");

			final String encodedTicketCategory = TextUtils.htmlEncode(ticketCategory);
			String htmlTicketCategory = encodedTicketCategory;
			// The category is matched with diacritics removed, so accented and plain spellings hit
			// the same case, while the text shown stays the original HTML-encoded value; an
			// unmatched category is shown without a coloured band.
			switch (Utils.removeDiacritics(ticketCategory)) {
			case "Zakladni":
				htmlTicketCategory =
						"<p style='background-color: red;text-align: center; padding-top: 5px; padding-bottom: 5px;'>"
								+ encodedTicketCategory + "</p>";
				break;
			case "Zlevnena":
				htmlTicketCategory =
						"<p style='background-color: green;text-align: center; padding-top: 5px; padding-bottom: 5px;'>"
								+ encodedTicketCategory + "</p>";
				break;
			case "ZTP":
				htmlTicketCategory =
						"<p style='background-color: blue;text-align: center; padding-top: 5px; padding-bottom: 5px;'>"
								+ encodedTicketCategory + "</p>";
				break;
			case "Zak bez 100+101":
			case "Zak vc. 100+101":
				htmlTicketCategory =
						"<p style='background-color: yellow;color:black;text-align: center; padding-top: 5px; padding-bottom: 5px;'>"
								+ encodedTicketCategory + "</p>";
				break;
			case "Student vc. 100+101":
			case "Student bez. 100+101":
				htmlTicketCategory =
						"<p style='background-color: orange;color:black;text-align: center; padding-top: 5px; padding-bottom: 5px;'>"
								+ encodedTicketCategory + "</p>";
				break;
			}
			sb.append("<h1>").append(htmlTicketCategory).append("</h1>");

			// Section tickets list start and destination stops; other tickets list zones,
			// StartingZone only when present, non-null and non-empty, Zone only when present and
			// non-null.
			if (jsonObject.getBoolean("IsSection")) {
				sb.append("<strong>Od: </strong>")
						.append(TextUtils.htmlEncode(jsonObject.getString("StartingStopName")))
						.append("<br />");
				sb.append("<strong>Do: </strong>")
						.append(TextUtils.htmlEncode(jsonObject.getString("DestinationStopName")))
						.append("<br />");
			} else {

				if (jsonObject.has("StartingZone") && !jsonObject.isNull("StartingZone")
						&& !jsonObject.getString("StartingZone").isEmpty()) {
					sb.append("<span style='font-size: 120%;'>")
							.append("<strong>Výchozí zóna: </strong>")
							.append(TextUtils.htmlEncode(jsonObject.getString("StartingZone"))).append("</span>")
							.append("<br />");
				}
				if (jsonObject.has("Zone") && !jsonObject.isNull("Zone")) {
					sb.append("<span style='font-size: 120%;'>")
							.append("<strong>Zóny platnosti: </strong>")
							.append(TextUtils.htmlEncode(jsonObject.getString("Zone"))).append("</span>").append("<br />");
				}
			}
			if (jsonObject.has("Count")) {
				sb.append("<strong>Počet jízdenek: </strong>").append(TextUtils.htmlEncode(jsonObject.getString("Count")))
						.append("<br />");
			}

			// aspDf parses the ticket's date strings; humanDf is for display only and its parse
			// always returns null.
			final DateFormat aspDf = new TicketParser.AspnetDateFormat();
			DateFormat humanDf = new DateFormat() {

				@Override
				public Date parse(String source, ParsePosition pos) {
					return null;
				}

				@Override
				public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
					GregorianCalendar cal = new GregorianCalendar();
					GregorianCalendar calNow = new GregorianCalendar();
					cal.setTime(date);
					calNow.setTime(new Date());

					// A date on the same calendar day as now prints as "HH:mm:ss DNES"; any other
					// day prints as "HH:mm dd. MM. yyyy".
					if (calNow.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
							&& calNow.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
							&& calNow.get(Calendar.DATE) == cal.get(Calendar.DATE)) {
						SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
						toAppendTo.append(df.format(date) + " DNES");
					} else {
						SimpleDateFormat df = new SimpleDateFormat("HH:mm dd. MM. yyyy");
						toAppendTo.append(df.format(date));
					}
					return toAppendTo;
				}
			};
			sb.append("<span style='font-size: 120%;'>").append("<strong>Druh: </strong> <strong>")
					.append(TextUtils.htmlEncode(jsonObject.getString("TicketType"))).append("</strong></span>")
					.append("<br />");
			final Date now = new Date();

			// DateExpiration is required: a missing key makes getString throw, which ends in the
			// error dialog instead of a verdict.
			Date dateExpire = aspDf.parse(jsonObject.getString("DateExpiration"));
			if (dateExpire.before(now))
				ticketState = TicketState.Expired;
			sb.append("<span style='font-size: 120%;'>").append("<strong>Platí do: </strong>")
					.append(humanDf.format(dateExpire)).append("</span>").append("<br />");

			if (jsonObject.has("DateValid")) {
				Date dateValid = aspDf.parse(jsonObject.getString("DateValid"));
				sb.append("<strong>Platí od: </strong>").append(humanDf.format(dateValid))
						.append("<br />");

				// A ticket whose validity starts in the future is reported the same way as an
				// expired one.
				if (dateValid.after(now))
					ticketState = TicketState.Expired;
			}
			if (jsonObject.has("DateCreate")) {
				Date dateCreate = aspDf.parse(jsonObject.getString("DateCreate"));
				sb.append("<strong>Vydání: </strong>").append(humanDf.format(dateCreate))
						.append("<br />");

				// When a blockage time is stored and the ticket was created after it, the verdict
				// becomes BoughtInBlockage, overriding any expiry result above.
				Date dateBlock = DiskTicketManager.getScanBlockage(TicketDetailActivity.this);
				if (dateBlock != null && dateBlock.before(dateCreate))
					ticketState = TicketState.BoughtInBlockage;
			}
			if (jsonObject.has("IdCard")) {
				sb.append("<strong>Průkaz: </strong>").append(TextUtils.htmlEncode(jsonObject.getString("IdCard")))
						.append("<br />");
			}
			if (jsonObject.has("IMEI")) {
				sb.append("<strong>Zařízení: </strong>").append(TextUtils.htmlEncode(jsonObject.getString("IMEI")))
						.append("<br />");
			}
			sb.append("</body>");

			// Honeycomb and later load the HTML directly into a transparent, software-rendered
			// WebView; older versions strip diacritics from the whole page and load it with a
			// placeholder base URL.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ticketTextDetail.loadData(sb.toString(), "text/html; charset=UTF-8", null);
				ticketTextDetail.setBackgroundColor(Color.TRANSPARENT);
				ticketTextDetail.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			} else {
				ticketTextDetail.loadDataWithBaseURL("fake://not/needed",
						Utils.removeDiacritics(sb.toString()), "text/html", "charset=UTF-8", "");
			}
			if (jsonObject.has("Phone")) {
				callbackButton.setEnabled(true);
				callbackButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						try {
							Intent callIntent = new Intent(Intent.ACTION_CALL);
							// The number is prefixed with "#31#" and URL-encoded, so the "#"
							// characters become "%23" inside the tel: URI; ACTION_CALL places the
							// call without a dialer confirmation.
							callIntent.setData(Uri.parse("tel:"
									+ URLEncoder
											.encode(("#31#" + jsonObject.getString("Phone")), "UTF-8")));
							startActivity(callIntent);
						} catch (JSONException | UnsupportedEncodingException e) {
							e.printStackTrace();

							AlertDialog.Builder alert = new AlertDialog.Builder(
									TicketDetailActivity.this);
							alert.setTitle("Chyba");
							alert.setMessage("Chyba získávání tel. čísla: " + e.getMessage());
							alert.setPositiveButton("OK", null);
							alert.show();
						}
					}
				});
			}
			// With a UniqueId the verify button shows this ticket's record by code, and the stored
			// last scan of that id is looked up; without one the button asks the inspector to type
			// a code.
			if (jsonObject.has("UniqueId")) {
				verifyCodeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						try {
							Utils.showTicketByCode(TicketDetailActivity.this,
									jsonObject.getString("UniqueId"));
						} catch (JSONException ex) {
							Logger.getLogger(TicketDetailActivity.class.getName()).log(
									Level.SEVERE, null, ex);
						}
					}
				});
				lastScan =
						DiskTicketManager.getLastTicketScan(this, jsonObject.getString("UniqueId"));
				if (lastScan != null && !getIntent().getBooleanExtra(IGNORE_DUPLICATE, false)) {
					ticketState = TicketState.AlreadyScanned;
				}
			} else {
				verifyCodeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Utils.askTicketCode(TicketDetailActivity.this);
					}
				});
			}

			// Every non-OK verdict handled here shows a warning dialog whose font is adjusted by
			// Utils.hackAlertDialogFont and plays the bad beep; OK shows a long, vertically
			// centred custom toast and the good beep.
			switch (ticketState) {
			case AlreadyScanned:
				AlertDialog.Builder alreadyScannedBuilder = new AlertDialog.Builder(this);

				alreadyScannedBuilder.setTitle("Varování");
				alreadyScannedBuilder.setMessage("Tato jízdenka byla již nascannována: "
						+ humanDf.format(lastScan));
				alreadyScannedBuilder.setPositiveButton("OK", null);
				AlertDialog alreadyScannedDialog = alreadyScannedBuilder.show();
				Utils.hackAlertDialogFont(alreadyScannedDialog);
				beepBad();
				break;
			case BoughtInBlockage:
				AlertDialog.Builder blockageBuilder = new AlertDialog.Builder(this);

				blockageBuilder.setTitle("Varování");
				// The blockage time is read again from DiskTicketManager so the message shows when
				// the inspection started.
				blockageBuilder.setMessage("Tato jízdenka byla zakoupena po začátku kontroly ("
						+ humanDf.format(DiskTicketManager.getScanBlockage(TicketDetailActivity.this))
						+ ")");
				blockageBuilder.setPositiveButton("OK", null);
				AlertDialog blockageDialog = blockageBuilder.show();
				Utils.hackAlertDialogFont(blockageDialog);
				beepBad();
				break;
			case Expired:
				AlertDialog.Builder expiredBuilder = new AlertDialog.Builder(this);

				expiredBuilder.setTitle("Varování");
				expiredBuilder.setMessage("Nyní tato jízdenka není platná");
				expiredBuilder.setPositiveButton("OK", null);
				AlertDialog expiredDialog = expiredBuilder.show();
				Utils.hackAlertDialogFont(expiredDialog);
				beepBad();
				break;
			case OK:
				LayoutInflater inflater = getLayoutInflater();
				// Inflates the custom toast layout whose text view receives the success message.
				View layout = inflater.inflate(R.layout.toast_ok, findViewById(R.id.toast_layout_root));

				TextView text = layout.findViewById(R.id.toast_ok_text);
				text.setText("Jízdenka je platná");

				Toast toast = new Toast(getApplicationContext());
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				toast.show();
				beepOk();
				break;
			}
			// Reached only when nothing above threw, and runs for every verdict, so warned tickets
			// are saved too.
			DiskTicketManager.saveTicket(this, jsonObject);
		} catch (Exception ex) {
			Log.e(TAG, "Error while parsing ticket", ex);
			beepBad();

			AlertDialog.Builder alert = new AlertDialog.Builder(TicketDetailActivity.this);
			alert.setTitle("Chyba");
			alert.setMessage("Chyba zpracování lístku:\n" + ex.getMessage());
			alert.setPositiveButton("OK", null);
			Dialog d = alert.create();
			d.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					TicketDetailActivity.this.finish();
				}
			});
			d.show();
		}
	}

	/**
	 * Possible verdicts for the scanned ticket; onCreate assigns them and uses them to choose the
	 * alert.
	 */
	private enum TicketState {
		OK, BoughtInBlockage, Invalid, AlreadyScanned, Expired
	}

	/**
	 * Intent extra key under which the caller passes the scanned ticket bytes.
	 */
	public static final String EXTRA_TICKET_DATA = "cz.dortanor.kordis.revizor.TicketData";
}
