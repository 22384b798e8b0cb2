/*
 * Keeps a local scan log of checked tickets and a few inspector settings. Each saved ticket is
 * appended as one semicolon-separated row to revizor/scanned.csv on external storage: the scan
 * time first, then fifteen selected ticket fields, then the whole ticket JSON. getLastTicketScan
 * reads that file back to find when a ticket id was last scanned, sendScanLog offers it as an
 * email attachment and deleteCache removes it. Inspector identity and a scan-blockage timestamp
 * are kept apart from the log, in private SharedPreferences under one preferences name.
 */
package cz.dortanor.kordis.revizor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DiskTicketManager {

  /**
   * Preferences file name shared by the identity and scan-blockage methods.
   */
  private static final String spName = "cz.dortanor.poseidon.revizor";

  /**
   * Passed to startActivityForResult by sendScanLog so the calling activity can recognise the
   * chooser's result.
   */
  public static final int REQUEST_CODE = 223;


  private static final String TAG = DiskTicketManager.class.getName();
  private static final String SCANNED_FILENAME = "scanned.csv";
  /**
   * Creates the revizor directory on each call before returning the path, so callers need not
   * create it; the file itself may still not exist.
   */
  private static File getFileScanStorage() {
    File dir = new File(Environment.getExternalStorageDirectory(), "revizor");
    if (!dir.mkdirs()) {
      Log.e("revizor", "Directory not created");
    }
    return new File(dir, SCANNED_FILENAME);
  }

  /**
   * Sends the whole scan log through a chooser of sending apps, attached as a file URI, with the
   * inspector name in the subject.
   */
  public static void sendScanLog(Activity context, String revizorName) {
    File scannedFile = getFileScanStorage();
    Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    emailIntent.setType("plain/text");
    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"scans@vendor.example"});
    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[SCAN] " + revizorName);
    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Vysledky scanu");

    // the attachment
    ArrayList<Uri> uris = new ArrayList<>();
    uris.add(Uri.fromFile(scannedFile));
    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

    context.startActivityForResult(Intent.createChooser(emailIntent, "Email:"), REQUEST_CODE);
  }

  /**
   * The order here fixes the CSV columns: field i is written to column i+1, because column 0 holds
   * the scan time.
   */
  private static final String[] CSV_TICKET_FIELD_NAMES = {"UniqueId", "TicketCategory", "TicketType", "IsSection", "IsOneway", "StartingStopName", "DestinationStopName", "StartingZone", "Zone", "DateCreate", "DateValid", "DateExpiration", "IdCard", "IMEI", "Phone"};
  /**
   * Format of every date in the log, day.month. year hours:minutes, so seconds are dropped;
   * saveTicket writes it and getLastTicketScan parses it back.
   */
  private static final DateFormat CSV_DF = new SimpleDateFormat("dd.MM. yyyy HH:mm");


  public final static String KORDIS_URL = "https://tickets.example/";

  /**
   * Returns the scan time of the last row whose ticket id column equals the trimmed id, or null
   * when the id is blank, storage is not mounted, the file is missing or no row matches.
   */
  public static Date getLastTicketScan(Context context, String ticketId) {
    Date retval = null;
    ticketId = ticketId.trim();
    if (ticketId.equalsIgnoreCase("")) {
      return retval;
    }
    FileInputStream fis = null;
    try {
      String state = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(state)) {
        return retval;
      }
      File file = getFileScanStorage();
      if (!file.exists()) {
        Log.d(TAG, "Can not read tickets - file not found");
        return retval;
      }
      fis = new FileInputStream(file);
      Reader reader = new InputStreamReader(fis);
      CsvReader csvReader = new CsvReader(reader, ';');
      // The loop does not stop at the first match, so a later row overwrites retval and the most
      // recently appended scan wins.
      while (csvReader.readRecord()) {
        String id = csvReader.get(1); //column 0 = scan time, 1 = ticket id
        Log.d(TAG, "Read " + id);
        if (id.equals(ticketId)) {
          try {
            retval = CSV_DF.parse(csvReader.get(0));
          } catch (ParseException ex) {
            // An unparsable time keeps whatever an earlier matching row gave.
            Logger.getLogger(DiskTicketManager.class.getName()).log(Level.SEVERE, null, ex);
          }
        }
      }
    } catch (IOException e) {
      Log.d(TAG, "Error while reading ticket", e);
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException ex) {
          Logger.getLogger(DiskTicketManager.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    }
    return retval;
  }

  /**
   * Appends one row for the ticket; tickets with Test set to true and an unmounted storage are
   * skipped silently, and errors are only logged.
   */
  public static void saveTicket(Context context, JSONObject ticket) {
    FileOutputStream fos = null;
    try {
      if (ticket.has("Test") && ticket.getBoolean("Test")) {
        return;
      }
      String state = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(state)) {
        return;
      }
      File file = getFileScanStorage();
      // Append mode keeps earlier rows; the file is created on first use.
      fos = new FileOutputStream(file, true);
      Writer writer = new OutputStreamWriter(fos);
      CsvWriter csvWriter = new CsvWriter(writer, ';');
      // Fifteen field columns plus the scan time and the raw JSON give 17 columns: index 0 is the
      // time, 1 to 15 are the fields, 16 is the JSON.
      String[] values = new String[CSV_TICKET_FIELD_NAMES.length + 2];
      values[0] = CSV_DF.format(new Date());
      values[values.length - 1] = ticket.toString();//last is json

      for (int i = 0; i < CSV_TICKET_FIELD_NAMES.length; i++) {
        // A field absent from the JSON is written as an empty string so the columns stay aligned.
        String f = "";
        if (ticket.has(CSV_TICKET_FIELD_NAMES[i])) {
          f = ticket.getString(CSV_TICKET_FIELD_NAMES[i]);
        }
        // ASP.NET-style /Date values are rewritten in the log's own format; if parsing fails, the
        // raw text is kept.
        if (f.startsWith("/Date")) {
          try {
            Date d = new TicketParser.AspnetDateFormat().parse(f);
            f = CSV_DF.format(d);
          } catch (ParseException ex) {
            Log.d(TAG, "Error while parsing ASP data", ex);
          }
        }
        values[i + 1] = f.trim();
      }
      csvWriter.writeRecord(values);
      csvWriter.flush();
      writer.flush();
    } catch (IOException | JSONException e) {
      e.printStackTrace();
      Log.e(TAG, "Error while saving ticket", e);
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException ex) {
          Logger.getLogger(DiskTicketManager.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    }
  }

  /**
   * Removes the scan log, so later lookups find no earlier scans.
   */
  public static void deleteCache() {
    getFileScanStorage().delete();
  }

  public static class RevizorId {

    private String name;
    private String company;
    private String idnum;

    public RevizorId() {
    }

    public RevizorId(String name, String company, String idnum) {
      this.name = name;
      this.company = company;
      this.idnum = idnum;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getCompany() {
      return company;
    }

    public void setCompany(String company) {
      this.company = company;
    }

    public String getIdnum() {
      return idnum;
    }

    public void setIdnum(String idnum) {
      this.idnum = idnum;
    }
  }

  /**
   * Fields never stored come back as empty strings, not null.
   */
  public static RevizorId getRevizorId(Context context) {
    SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    RevizorId retval = new RevizorId();
    retval.setCompany(sp.getString("company", ""));
    retval.setName(sp.getString("name", ""));
    retval.setIdnum(sp.getString("idnum", ""));
    return retval;
  }

  public static void setRevizorId(Context context, RevizorId rid) {
    SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putString("company", rid.getCompany());
    editor.putString("name", rid.getName());
    editor.putString("idnum", rid.getIdnum());
    editor.commit();
  }

  /**
   * Null means no blockage; otherwise the result is the moment enableScanBlockage was last called.
   */
  public static Date getScanBlockage(Context context) {
    SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    return sp.contains("scanBlock") ? new Date(sp.getLong("scanBlock", 0)) : null;
  }

  public static void enableScanBlockage(Context context) {
    SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    // Stored as epoch milliseconds, which getScanBlockage turns back into a Date.
    editor.putLong("scanBlock", new Date().getTime());
    editor.commit();
  }

  public static void disableScanBlockage(Context context) {
    SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.remove("scanBlock");
    editor.commit();
  }
}
