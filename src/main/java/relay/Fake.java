/*
 * Builds fake DataMatrix strings for a CNK code from CNK=GTIN pairs that are read once from
 * relay.Fake.ini in the working directory. When that file is missing, the constructor first writes
 * a sample whose lines start with '#'. Properties reads those lines as comments, so the sample
 * alone leaves the map empty and getDataMatrix returns null.
 */
package relay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Fabrique des codes DataMatrix factices à partir des correspondances CNK=GTIN du fichier relay.Fake.ini
 */
public class Fake
{	private Map<String, String> map = new HashMap<String, String>();
	
	public Fake(int voide)
	{	File file = new File("relay.Fake.ini");
		
		if(!file.exists())
		{	try
			{	OutputStream outputStream = new FileOutputStream(file);
		
				outputStream.write("#0447706=05415062303528\r\n".getBytes());
				outputStream.write("#0029025=05400571000334\r\n".getBytes());
				outputStream.write("#0015032=05000456016650\r\n".getBytes());
				outputStream.flush();
				outputStream.close();
			
			}catch(Exception e) {e.printStackTrace();}
		
		}try
		{	InputStream message = new FileInputStream(file);
			Properties props = new Properties();
			
			props.load(message);
			message.close();
			for(Object object: props.keySet())
			{	try
				{	// Seules les clefs numériques sont retenues
					// Keys that are not numeric or are too long for an int are skipped. Leading
					// zeros survive, because the original key string is stored, not the parsed
					// number.
					Integer.parseInt(object.toString());
					
					map.put(object.toString(), props.get(object).toString());
					
				}catch(Exception exception) {}
			}
			
		}catch(Exception exception) {exception.printStackTrace();}
	}
	
	public boolean isEmpty()
	{	return map.isEmpty();	
	}
	
	public String getDataMatrix(String cnk)
	{	if(map.isEmpty()) return null;
	
		String gtin = map.get(cnk);
		
		if(gtin == null) return null;
			
		if(gtin.length() != 14) return null;
		
		Calendar cal = Calendar.getInstance();
	
		cal.setTimeInMillis(System.currentTimeMillis());
		
		// Builds the expiry as YYMMDD with day 00. Month index 2 gives "300", padded to "0300"; a
		// two-digit year of 7 then gives "70300", padded to "070300".
		String per = (cal.get(Calendar.MONTH) + 1)+"00";
		
		if(per.length() == 3) per = "0"+per;
		
		per = ((cal.get(Calendar.YEAR) % 100)) + per;
		if(per.length() == 5) per = "0"+per;
		
		// Joins GS1 application identifiers 01 (GTIN), 10 (batch, ended by '|'), 17 (expiry) and
		// 21 (serial taken from the clock modulo 194587532).
		return "01"+gtin+"10BatchLot|17"+per+"21SeR"+(System.currentTimeMillis() % 194587532)+"L";
	}
}
