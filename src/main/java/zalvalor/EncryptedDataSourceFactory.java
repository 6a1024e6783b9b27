/*
 * Builds Tomcat JDBC pooled data sources from configuration properties whose password is stored
 * encrypted. The constructor creates one Encryptor. createDataSource parses the properties into a
 * pool configuration and swaps in the decrypted password. It then resolves a JNDI data source if
 * one is named, builds an XA or plain data source, and starts its pool.
 */
package zalvalor;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.naming.Context;
import javax.sql.DataSource;

import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.apache.tomcat.jdbc.pool.XADataSource;

/**
 * This factory will create datasources for pooling. The jdbc.properties file using this factory must deliver the encrypted password.
 * They must decrypt this password inorder to use the data source.
 * 
 * jdbc.properties entry must use:
 * factory=zalvalor.EncryptedDataSourceFactory
 */
public class EncryptedDataSourceFactory extends DataSourceFactory {

	/**
	 * Set once in the constructor and reused by every createDataSource call.
	 */
	private Encryptor encryptor = null;

	/**
	 * Each of the four checked failures from building the Encryptor is printed and rethrown
	 * unchecked, so a factory never exists without a decryptor.
	 */
	public EncryptedDataSourceFactory() {
		try {
			encryptor = new Encryptor();
		} catch (InvalidKeyException e) {
			System.out.println("Error instantiating decryption class.");
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Error instantiating decryption class.");
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			System.out.println("Error instantiating decryption class.");
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			System.out.println("Error instantiating decryption class.");
			throw new RuntimeException(e);
		}
	}


	@Override
	public DataSource createDataSource(Properties properties, Context context, boolean XA)
		throws InvalidKeyException,IllegalBlockSizeException,BadPaddingException, SQLException,NoSuchAlgorithmException,NoSuchPaddingException {
		org.apache.tomcat.jdbc.pool.DataSource dataSource;
		// The parsed configuration still holds the encrypted password, which the next step reads
		// back and replaces.
		PoolConfiguration poolProperties = parsePoolProperties(properties);
		
		//Decrypt the password here, otherwise pools won't work
		poolProperties.setPassword(encryptor.decrypt(poolProperties.getPassword()));

		// A lookup happens only when a JNDI name is given and no data source object is already
		// set.
		if (poolProperties.getDataSourceJNDI() != null && poolProperties.getDataSource() == null) {
			performJNDILookup(context, poolProperties);
		}

		// Both branches receive the same configuration with the decrypted password.
		if (XA) {
			dataSource = new XADataSource(poolProperties);
		} else {
			dataSource = new org.apache.tomcat.jdbc.pool.DataSource(poolProperties);
		}

		// The pool is started before the data source is returned to the caller.
		dataSource.createPool();

		return dataSource;
	}

}
