/*
 * Version constants; HTML_VERSION wraps VERSION_GLOBALE and DITE in an HTML fragment for display.
 */
package relay;

public class Version
{	public static final String VERSION = "U 2.2.2";
	public static final String VERSION_GLOBALE = "W 0.1 U 2.2.2";
	public static final String DITE = "Rabat-joie";
	public static final String HTML_VERSION = "<html><body><font face=\"Tahoma, Verdana, sans-serif\">"+VERSION_GLOBALE+" dite <i>"+DITE+"</i></font></body></html>";
}
