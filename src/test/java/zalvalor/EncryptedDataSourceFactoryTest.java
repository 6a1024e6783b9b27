/*
 * Tests run EncryptedDataSourceFactory against an in-memory H2 database. Each case encrypts a
 * password with Encryptor, passes it as properties or a JNDI Reference, and checks that the
 * resulting source connects. createUser runs first, so the database exists with user sa and
 * password secret.
 */
package zalvalor;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;
import javax.sql.XADataSource;

import org.apache.naming.NamingContext;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

public class EncryptedDataSourceFactoryTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
	 * the user from createUser lasts across tests.
	 */
	static final String URL = "jdbc:h2:mem:pool;DB_CLOSE_DELAY=-1";

	@BeforeClass
	public static void createUser() throws Exception {
		DriverManager.getConnection(URL, "sa", "secret").close();
	}

	static Properties properties(String password) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("url", URL);
		properties.setProperty("username", "sa");
		properties.setProperty("password", new Encryptor().encrypt(password));
		return properties;
	}

	static Object lookup(String type, Properties properties, Context context) throws Exception {
		Reference reference = new Reference(type);
		// Each property becomes a string address on the Reference.
		properties.forEach((key, value) -> reference.add(new StringRefAddr((String) key, (String) value)));
		return new EncryptedDataSourceFactory().getObjectInstance(reference, null, context, null);
	}

	@Test
	public void poolConnectsWithDecryptedPassword() throws Exception {
		((DataSource) lookup("javax.sql.DataSource", properties("secret"), null)).getConnection().createStatement().execute("SELECT 1");
	}

	@Test
	public void xaPoolUsesDataSourceFromJndi() throws Exception {
		JdbcDataSource xa = new JdbcDataSource();
		xa.setURL(URL);
		Context context = new NamingContext(new Hashtable<>(), "test");
		context.bind("xa", xa);
		Properties properties = properties("secret");
		// Points the factory at the H2 XA source bound under "xa" in the test context.
		properties.setProperty("dataSourceJNDI", "xa");
		((XADataSource) lookup("javax.sql.XADataSource", properties, context)).getXAConnection().close();
	}

	@Test
	public void jdbcPropertiesRouteDecryptsPassword() throws Exception {
		new EncryptedDataSourceFactory().createDataSource(properties("secret")).getConnection().close();
	}

	@Test(expected = SQLException.class)
	public void wrongPasswordFailsLookup() throws Exception {
		// The test expects the lookup itself to throw with a wrong password, before any connection
		// is requested.
		lookup("javax.sql.DataSource", properties("wrong"), null);
	}
}
