package zalvalor;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for data source passwords; the encrypted form is the Base64 text of the cipher's output.
 * Its main prints the encrypted form of the password given as its one argument.
 */
public class Encryptor {

	private static final String KEY = "zalvalor-pw-key!";

	private Cipher encrypter;
	private Cipher decrypter;

	public Encryptor() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException {
		SecretKeySpec key = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");
		encrypter = Cipher.getInstance("AES");
		encrypter.init(Cipher.ENCRYPT_MODE, key);
		decrypter = Cipher.getInstance("AES");
		decrypter.init(Cipher.DECRYPT_MODE, key);
	}

	public String encrypt(String password) throws IllegalBlockSizeException, BadPaddingException {
		return Base64.getEncoder().encodeToString(encrypter.doFinal(password.getBytes(StandardCharsets.UTF_8)));
	}

	public String decrypt(String encrypted) throws IllegalBlockSizeException, BadPaddingException {
		return new String(decrypter.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws Exception {
		System.out.println(new Encryptor().encrypt(args[0]));
	}
}
