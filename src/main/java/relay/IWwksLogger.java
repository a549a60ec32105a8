/*
 * Log level codes; LogElement turns any value other than these four into LOG_LEVEL_UNKN.
 */
package relay;

public interface IWwksLogger
{	public static final int LOG_LEVEL_UNKN = -1;
	public static final int LOG_LEVEL_INFO = 0;
	public static final int LOG_LEVEL_WARN = 1;
	public static final int LOG_LEVEL_ERROR = 2;
	public static final int LOG_LEVEL_FATAL = 3;
}
