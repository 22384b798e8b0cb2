/*
 * Shared helpers for text, keys and dialogs, plus the manual ticket lookup. askTicketCode collects
 * a code and hands it to showTicketByCode, which downloads the ticket bytes in a UiAsyncTask and
 * opens TicketDetailActivity with them. getPublicKey supplies the certificate keys that
 * TicketParser verifies signatures with. The dialog helpers build or adjust AlertDialogs for
 * callers that set their own message and show them.
 */
package cz.dortanor.kordis.revizor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.Normalizer;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * NFD splits accented letters into a base letter and combining marks, and the regex then
     * deletes the marks, so "č" becomes "c"; letters with no decomposition stay as they are.
     */
    public static String removeDiacritics(String v) {
        String temp = Normalizer.normalize(v, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(temp).replaceAll("");
    }

    /**
     * Reads a PEM-style raw resource: lines starting with "----" are skipped and the rest are
     * trimmed and joined into one Base64 string, which is decoded as an X.509 certificate whose
     * key is returned. Read or certificate errors are logged and give null.
     */
    public static PublicKey getPublicKey(Context ctx, int id) {
        try {
            InputStream is = ctx.getResources().openRawResource(id);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.startsWith("----")) {
                    line = line.trim();
                    if (!line.equals(""))
                        sb.append(line);
                }
            }

            byte[] b = Base64.decode(sb.toString(), Base64.DEFAULT);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(new ByteArrayInputStream(b));
            return cert.getPublicKey();
        } catch (IOException | CertificateException ex) {
            Log.e(TAG, "Unable to load public key: " + id, ex);
            return null;
        }
    }

    public static void showTicketByCode(final Activity activity, final String ticketId) {
        new UiAsyncTask<Void>(activity) {
            @Override
            public Void call() throws Exception {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    // The code is URL-encoded into the query string, so spaces or symbols typed by
                    // the user cannot break the request.
                    final HttpGet httpget = new HttpGet("https://tickets.transit.example//poseidon/qr/GetTicket.ashx?ticket=" + URLEncoder.encode(ticketId, "UTF-8"));
                    final HttpResponse response = httpclient.execute(httpget);
                    // A non-200 status is turned into an IOException so it reaches the same catch
                    // and alert as a network failure.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                        throw new IOException("Server answered " + response.getStatusLine());

                    final HttpEntity entity = response.getEntity();
                    // With no body, no activity is started and no error is shown.
                    if (entity != null) {
                        InputStream instream = entity.getContent();
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buff = new byte[512];
                        // Copies the body in 512-byte chunks until read returns -1 at end of
                        // stream.
                        while (true) {
                            int read = instream.read(buff);
                            if (read <= 0)
                                break;
                            baos.write(buff, 0, read);
                        }
                        instream.close();
                        baos.flush();

                        final Intent intent = new Intent(activity, TicketDetailActivity.class);
                        // The raw bytes go to the detail screen unparsed, together with a true
                        // flag under IGNORE_DUPLICATE.
                        intent.putExtra(TicketDetailActivity.IGNORE_DUPLICATE, true);
                        intent.putExtra(TicketDetailActivity.EXTRA_TICKET_DATA, baos.toByteArray());
                        activity.startActivity(intent);
                    }

                } catch (IOException e) {
                    // Because they are caught here, IOExceptions never reach
                    // UiAsyncTask.onException, so the user sees this ticket-specific message
                    // instead of the generic I/O one.
                    Log.e(TAG, "Error while loading ticket: " + e.getMessage(), e);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final AlertDialog.Builder b = new AlertDialog.Builder(activity);
                            b.setTitle(activity.getString(R.string.app_name));
                            b.setMessage("Nebylo možné načíst jízdenku. Jízdenka buď není platná, nebo byl zadán nesprávný kód");
                            b.setPositiveButton(R.string.ok_button, null);
                            b.show();
                        }
                    });
                } finally {
                    // Shut down on every path to release the connections, since each call creates
                    // a new client.
                    httpclient.getConnectionManager().shutdown();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Asks for the 7-character ticket code and shows that ticket; the entered text is trimmed but
     * not length-checked.
     */
    public static void askTicketCode(final Activity activity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle("IDS JMK REVIZOR");
        alert.setMessage("Zadejte 7 místný kód jízdenky");

        final EditText input = new EditText(activity);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Trimming removes stray spaces around the code before it is sent.
                final String ticketId = input.getText().toString().trim();
                Utils.showTicketByCode(activity, ticketId);
            }
        });

        alert.setNegativeButton("Zrušit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    // Enlarges the shown dialog's message by 120%, as the ticket's HTML enlarges its own text.
    public static void hackAlertDialogFont(AlertDialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // The size is set in pixels from the current pixel size, so repeated calls compound: 20px
        // becomes 24px, then 28.8px.
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, message.getTextSize() * 1.2f);
    }

    /**
     * Returns the dialog unshown, with only a title and an OK button that dismisses it; the caller
     * adds the message and calls show.
     */
    public static AlertDialog createAlertDialog(Context ctx) {
        AlertDialog dialog = new AlertDialog.Builder(ctx).create();
        dialog.setTitle(R.string.app_name);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return dialog;
    }
}
