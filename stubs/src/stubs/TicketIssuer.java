/*
 * Stand-in for the ticket issuer, whose real keys can't be had. It signs a ticket's JSON with one of
 * the three DSA keys in stubs/issuer.p12 (aliases poseidon, poseidon2, poseidon3, whose certificates
 * are res/raw/poseidon*) in the format that TicketParser.getTicketData reads:
 * gzip of [1 byte signature length][SHA1withDSA signature][2 bytes data length][the JSON in UTF-8].
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.zip.GZIPOutputStream;

public final class TicketIssuer {

  static final char[] PASSWORD = "revizor".toCharArray();

  static KeyStore load(String path) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(path)) {
      keyStore.load(in, PASSWORD);
    }
    return keyStore;
  }

  public static byte[] sign(String alias, String json) throws Exception {
    Signature signature = Signature.getInstance("SHA1withDSA");
    signature.initSign((PrivateKey) load("stubs/issuer.p12").getKey(alias, PASSWORD));
    byte[] data = json.getBytes(StandardCharsets.UTF_8);
    signature.update(data);
    byte[] signed = signature.sign();

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
      out.writeByte(signed.length);
      out.write(signed);
      out.writeShort(data.length);
      out.write(data);
    }
    return bytes.toByteArray();
  }
}
