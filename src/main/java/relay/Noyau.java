/*
 * Holds the relay's settings in one Properties loaded from a fixed ini path. On first start it
 * writes defaults to that path and then reads them back. changeProperty accepts only the keys in
 * PROPERTIES and rewrites the whole file on every call. getCapabilities turns the FONCTIONS flags
 * set to "true" into the list of message types announced to the robot. getProperties hands out the
 * live object, so edits made through it skip the key check and are not saved.
 */
package relay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Noyau du service rowa, source de toutes les propriétés et de tous les attributs
 */
public class Noyau 
{	public static final String JETTY_DEFAULT_PORT = "53456";
	
	public static final String PROPERTY_TAG_CUTTER = "TAG_CUTTER"; // true / false
	/**
	 * The administrator code of the window. Like TAG_CUTTER, only the defaults write it; it is
	 * changed in the file.
	 */
	public static final String PROPERTY_SESAME = "SESAME";
	public static final String SESAME_DEFAULT = "changeme";
	public static final String PROPERTY_TERMINAL = "TERMINAL";
	public static final String PROPERTY_ACTIF = "ACTIF";
	public static final String PROPERTY_WWKS2_ADDRESS = "ADDRESS";
	public static final String PROPERTY_WWKS2_PORT = "PORT";
	public static final String PROPERTY_KeepAlive = "KeepAlive";
	public static final String PROPERTY_Status = "Status";
	public static final String PROPERTY_Input = "Input";
	public static final String PROPERTY_InitiateInput = "InitiateInput";
	public static final String PROPERTY_ArticleMaster = "ArticleMaster";
	public static final String PROPERTY_StockDelivery = "StockDelivery";
	public static final String PROPERTY_StockInfo = "StockInfo";
	public static final String PROPERTY_Output = "Output";
	public static final String PROPERTY_TaskInfo = "TaskInfo";
	public static final String PROPERTY_TaskCancel = "TaskCancel";
	public static final String PROPERTY_Configuration = "Configuration";
	public static final String PROPERTY_StockLocationInfo = "StockLocationInfo";
	/**
	 * Comma-separated list of ports, "6051,6052,6053" by default.
	 */
	public static final String PROPERTY_LISTEN = "LISTEN";
	public static final String PROPERTY_IS_JETTY = "JETTY";
	public static final String PROPERTY_JETTY_PORT = "JETTY_PORT";
	
	/**
	 * Numéro de port où écrire
	 */
	public static final String PROPERTY_WRITE = "WRITE";
	
	/**
	 * The keys changeProperty accepts; TAG_CUTTER and SESAME are not among them.
	 */
	public static final String[] PROPERTIES = {	PROPERTY_TERMINAL, PROPERTY_ACTIF, PROPERTY_WWKS2_ADDRESS, PROPERTY_WWKS2_PORT, 
						PROPERTY_KeepAlive, PROPERTY_Status, PROPERTY_Input, 
						PROPERTY_InitiateInput, PROPERTY_ArticleMaster, PROPERTY_StockDelivery,
						PROPERTY_StockInfo, PROPERTY_Output, PROPERTY_TaskInfo, PROPERTY_TaskCancel,
						PROPERTY_Configuration, PROPERTY_StockLocationInfo, PROPERTY_LISTEN, PROPERTY_WRITE,
						PROPERTY_IS_JETTY, PROPERTY_JETTY_PORT
						};
	
	/**
	 * The twelve relayable message types, from KeepAlive to StockLocationInfo; their order sets
	 * the order of getCapabilities.
	 */
	public static final String[] FONCTIONS = {	PROPERTY_KeepAlive, PROPERTY_Status, PROPERTY_Input, 
						PROPERTY_InitiateInput, PROPERTY_ArticleMaster, PROPERTY_StockDelivery,
						PROPERTY_StockInfo, PROPERTY_Output, PROPERTY_TaskInfo, PROPERTY_TaskCancel,
						PROPERTY_Configuration, PROPERTY_StockLocationInfo
						};
	
	private Properties properties = new Properties();
	/**
	 * Absolute path, so the file does not depend on the working directory, unlike relay.Fake.ini.
	 */
	private static final File FILE = new File("/ipharma/winserver/WWKS2RELAY.ini");
	
	public Noyau()
	{	try
		{	if(FILE.exists() == false)
			{	fillDefaultValues();
				save();
			}
			InputStream message = new FileInputStream(FILE);
			
			// An existing file is loaded into an empty object, so keys missing from it read as
			// null.
			properties.load(message);
			message.close();
			
		}catch(Exception exception) {exception.printStackTrace();}
	}
	
	/**
	 * An unknown key is dropped without error, but the file is still rewritten.
	 */
	public void changeProperty(String clef, String valeur)
	{	for(String clef_propriete: PROPERTIES)
		{	if(clef_propriete.equals(clef)) properties.put(clef, valeur);
		}
		
		save();
	}
	
	public String getProperty(String clef)
	{	return properties.getProperty(clef);	
	}
	/**
	 * The default is returned only when the key is absent, not when its value is empty.
	 */
	public String getProperty(String clef, String valeurParDefaut)
	{	return properties.getProperty(clef, valeurParDefaut);	
	}
	
	public Properties getProperties()
	{	return properties;	
	}
	
	/**
	 * With these values, five flags are on: KeepAlive, Status, Input, StockInfo and Output.
	 */
	private void fillDefaultValues()
	{	properties.setProperty(PROPERTY_ACTIF, "false");
		properties.setProperty(PROPERTY_WWKS2_ADDRESS, "127.0.0.1");
		properties.setProperty(PROPERTY_WWKS2_PORT, "6050");
		properties.setProperty(PROPERTY_TERMINAL, "1000");
		properties.setProperty(PROPERTY_TAG_CUTTER, "false");
		properties.setProperty(PROPERTY_SESAME, SESAME_DEFAULT);
		properties.setProperty(PROPERTY_KeepAlive, "true");
		properties.setProperty(PROPERTY_Status, "true");
		properties.setProperty(PROPERTY_Input, "true");
		properties.setProperty(PROPERTY_InitiateInput, "false");
		properties.setProperty(PROPERTY_ArticleMaster, "false");
		properties.setProperty(PROPERTY_StockDelivery, "false");
		properties.setProperty(PROPERTY_StockInfo, "true");
		properties.setProperty(PROPERTY_Output, "true");
		properties.setProperty(PROPERTY_TaskInfo, "false");
		properties.setProperty(PROPERTY_TaskCancel, "false");
		properties.setProperty(PROPERTY_Configuration, "false");
		properties.setProperty(PROPERTY_StockLocationInfo, "false");
		properties.setProperty(PROPERTY_StockLocationInfo, "false");
		properties.setProperty(PROPERTY_LISTEN, "6051,6052,6053");
		properties.setProperty(PROPERTY_WRITE, "6051-6151,6052-6052,6053-6053");
		properties.setProperty(PROPERTY_IS_JETTY, "false");
		properties.setProperty(PROPERTY_JETTY_PORT, JETTY_DEFAULT_PORT);
	}
	
	/**
	 * Opens the file with append set to false, so each save replaces the whole file, comment
	 * header included.
	 */
	private void save()
	{	try
		{	OutputStream outputStream = new FileOutputStream(FILE, false);

			properties.store(outputStream, "Les propriétés KeepAlive, ... ne seront relayées que pour la valeur 'true'. ");
			outputStream.close();
		
		}catch(Exception ex) {ex.printStackTrace();}
	}
	
	public ArrayList<String> getCapabilities()
	{	return getCapabilities(properties);
	}
	
	/**
	 * WwksTcpConnector announces the same capabilities to the robot from the properties it is given.
	 */
	public static ArrayList<String> getCapabilities(Properties properties)
	{	ArrayList<String> capabilities = new ArrayList<String>();
		
		// Missing flags count as false, and only "true" in any case counts as on, so "yes" or "1"
		// turns a flag off. With the defaults, the list is KeepAlive, Status, Input, StockInfo,
		// Output.
		for(String capability: FONCTIONS)
		{	if(properties.getProperty(capability, "false").equalsIgnoreCase("true"))
			{	capabilities.add(capability);
			}
		}
		
		return capabilities;
	}
}
