/*
 * Turns scanned ticket bytes into a JSONObject. getTicketData first treats the bytes as a gzip
 * stream holding a length-prefixed signature and a length-prefixed UTF-8 JSON payload, and accepts
 * the payload only when one of three bundled DSA keys verifies it. If reading, decompressing,
 * verifying or JSON parsing throws, it falls back to getTicketDataSimple, which reads the same
 * bytes as a plain ampersand-separated record and builds the JSON fields itself. Dates in the
 * simple path are stored as "/Date(ms)/" strings written by AspnetDateFormat.
 */
package cz.dortanor.kordis.revizor;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketParser {
    private static final String TAG = TicketParser.class.getSimpleName();

    /**
     * Not thrown by any code in this class; every failure raised here uses TicketInternalException
     * instead.
     */
    public static class TicketException extends Exception {
        public TicketException() {
        }

        public TicketException(String message) {
            super(message);
        }

        public TicketException(String message, Throwable cause) {
            super(message, cause);
        }

        public TicketException(Throwable cause) {
            super(cause);
        }
    }

    public static class TicketInternalException extends Exception {
        public TicketInternalException() {
        }

        public TicketInternalException(String message) {
            super(message);
        }

        public TicketInternalException(String message, Throwable cause) {
            super(message, cause);
        }

        public TicketInternalException(Throwable cause) {
            super(cause);
        }
    }

    // dates are encoded in format "/Date(number)/" where number is the date expressed as number of milliseconds since 1.1.1970
    public static class AspnetDateFormat extends DateFormat {

        @Override
        public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
            long time = date.getTime();
            return toAppendTo.append("/Date(" + time + ")/");
        }

        @Override
        public Date parse(String source, ParsePosition pos) {
            // Takes the text between the first "(" and the first ")", so "/Date(1000)/" gives
            // "1000" and a Date one second after the epoch; a missing ")" makes end -1 and
            // substring throws.
            int start = source.indexOf("(") + 1;
            int end = source.indexOf(")");
            String time = source.substring(start, end);

            Date result = new Date(Long.parseLong(time));
            pos.setIndex(source.length()-1);
            return result;
        }

        @Override
        public Object clone() {
            // The format keeps no state of its own, so a fresh instance serves as the copy.
            return new AspnetDateFormat();
        }
    };

    private static String toAspDate(Date date) {
        return new AspnetDateFormat().format(date);
    }

    /**
     * Base instant in epoch milliseconds from which the simple format's minute counts are
     * measured.
     */
    private static Date qrTsStart = new Date(1388534400000L);

    /**
     * Parses a record of the form fields|hash and fails unless splitting on "|" yields exactly two
     * parts; only the part before the "|" is read into the result.
     */
    public static JSONObject getTicketDataSimple(byte[] data) throws TicketInternalException {
        try {
            // ISO-8859-1 maps each byte to one char, so any byte array decodes without error.
            String s = new String(data, Charset.forName("ISO-8859-1"));
            Log.d(TAG, "Simple ticket: " + s);

            String[] arrHash = s.split("\\|");
            if (arrHash.length != 2) {
                throw new TicketInternalException("Failed to locate hash part, parts: " + arrHash.length);
            }

            // The -1 limit keeps trailing empty fields, so an empty starting zone at the end still
            // occupies its slot instead of shortening the array.
            String[] arr = arrHash[0].split("&", -1);
            int index = 0;

            JSONObject result = new JSONObject();

            // Flags come from the first character's code: e.g. '6' is 54, so 54&2 and 54&4 set
            // IsSection and IsOneway while 54&8 is 0 and no Zone field is expected. An empty first
            // field makes charAt throw, which is caught below.
            char typeBits = arr[index++].charAt(0);
            result.put("IsSection", (typeBits & 2) != 0);
            result.put("IsOneway", (typeBits & 4) != 0);
            boolean hasZone = (typeBits & 8) != 0;
            
            // The field order is fixed and index walks it: minutes to expiry, validity minutes,
            // category, type, count, starting zone, then the optional zone and stop names.
            long dateIssue = Long.parseLong(arr[index++]);
            long validityPeriod = Long.parseLong(arr[index++]);

            // Expiration is qrTsStart plus the first count in minutes, and validity starts the
            // second count earlier; e.g. 100 and 60 give base+6,000,000 ms and base+2,400,000 ms.
            Date dateExpiration = new Date(qrTsStart.getTime() + 60L * 1000L * dateIssue);
            Date dateValid = new Date(dateExpiration.getTime() - 60L * 1000L * validityPeriod);
            result.put("DateExpiration", toAspDate(dateExpiration));
            result.put("DateValid", toAspDate(dateValid));

            result.put("TicketCategory", arr[index++]);
            result.put("TicketType", arr[index++]);
            result.put("Count", Integer.parseInt(arr[index++]));
            String startingZone = arr[index++];
            // An empty starting zone is left out of the result rather than parsed.
            if (!startingZone.equals("")) result.put("StartingZone", Integer.parseInt(startingZone));
            // Optional fields are read only when their flag is set, so the flags decide how many
            // fields must follow.
            if (hasZone) result.put("Zone", arr[index++]);
            if (result.getBoolean("IsSection")) {
                result.put("StartingStopName", arr[index++]);
                result.put("DestinationStopName", arr[index++]);
            }

            return result;
        } catch (JSONException ex) {
            Logger.getLogger(TicketParser.class.getName()).log(Level.SEVERE, null, ex);
            throw new TicketInternalException("Failed to read JSON " + ex.getMessage(), ex);
        } catch (NumberFormatException | IndexOutOfBoundsException ex) {
            throw new TicketInternalException("Failed to read ticket fields " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns the verified JSON payload, or the simple-format result when the signed path throws;
     * only a well-formed payload that no key verifies is rejected outright.
     */
    public static JSONObject getTicketData(Context ctx, byte[] rawData) throws TicketInternalException {
        GZIPInputStream in = null;
        InputStream istream = null;
        try {
            // One verifier per bundled key, since a ticket may be signed with any of them.
            Signature[] signatures = new Signature[]{
                    Signature.getInstance("SHA1withDSA"),
                    Signature.getInstance("SHA1withDSA"),
                    Signature.getInstance("SHA1withDSA")};

            signatures[0].initVerify(Utils.getPublicKey(ctx, R.raw.poseidon));
            signatures[1].initVerify(Utils.getPublicKey(ctx, R.raw.poseidon2));
            signatures[2].initVerify(Utils.getPublicKey(ctx, R.raw.poseidon3));

            Log.d(TAG, "Reading " + rawData.length + " bytes");
            istream = new ByteArrayInputStream(rawData);
            in = new GZIPInputStream(istream);
            // Layout after decompression: one unsigned byte of signature length, the signature, a
            // big-endian unsigned short of data length, then the data; short input raises
            // EOFException and so takes the fallback.
            DataInputStream dis = new DataInputStream(in);

            int signatureLen = dis.readUnsignedByte();
            byte[] signature = new byte[signatureLen];
            dis.readFully(signature);

            int dataLen = dis.readUnsignedShort();
            byte[] data = new byte[dataLen];
            dis.readFully(data);

            boolean verified = false;
            // Each verifier is fed the data once and the first match stops the loop; a signature
            // malformed for DSA throws SignatureException, which also sends the bytes to the
            // simple parser.
            for (int i = 0; i < signatures.length; i++) {
                Signature s = signatures[i];
                s.update(data);
                if (s.verify(signature)) {
                    Log.d(TAG, "Verified signature: " + i);
                    verified = true;
                    break;
                } else {
                    Log.d(TAG, "Signature verify failed: " + i);
                }
            }
            if (!verified) {
                // Thrown past the catch below, so a readable but unverified ticket is never
                // re-read as the simple format.
                throw new TicketInternalException("Invalid signature");
            }

            String s = new String(data, "UTF-8");
            Log.d(TAG, "JSON ticket data:" + s);
            return new JSONObject(s);

        } catch (IOException | JSONException | NoSuchAlgorithmException | SignatureException | InvalidKeyException ex) {
            // A plain record is not gzip, so the gzip header check throws an IOException and lands
            // here; this is how simple tickets reach getTicketDataSimple.
            Log.i(TAG, "Exception while parsing", ex);
            return getTicketDataSimple(rawData);
        } finally {
            // The two streams are closed separately, and close failures are only logged so they
            // never replace the returned result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    Logger.getLogger(TicketParser.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (istream != null) {
                try {
                    istream.close();
                } catch (IOException ex) {
                    Logger.getLogger(TicketParser.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
}
