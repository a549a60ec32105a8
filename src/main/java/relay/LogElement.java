/*
 * Formats one log line as a right-aligned thread-name column, a timestamp cut to seconds, a
 * six-character level tag and the text. A static counter numbers each entry.
 */
package relay;

import java.sql.Timestamp;

public class LogElement implements IWwksLogger
{	private int level;
	private String slevel;	
	private String log;
	private String now;
	private String thread;
	private Integer seriel;
	
	private static int GenerateurSeriel = 1;
	
	public LogElement(int level, String log, Timestamp date, String thread, int voide)
	{	setLevel(level);
		seriel = new Integer(GenerateurSeriel++);
		setThread(thread);
		this.log = log;
		
		setNow(date);
	}
	
	private void setThread(String thread)
	{	this.thread = Thread.currentThread().getName();
		
		
		// Names longer than 26 characters become 26 characters plus "...". Short names are padded
		// on the left: "main" becomes "[main]" (6), grows by fives to 31, then by one to 32.
		if(this.thread.length() > 26) this.thread = this.thread.substring(0, 26).trim()+"...";
		
		this.thread = "["+this.thread+"]";
		
		while(this.thread.length() < 27) this.thread = "     "+this.thread;
		while(this.thread.length() < 32) this.thread = " "+this.thread;
	}
	
	private void setNow(Timestamp date)
	{	now = new Timestamp(System.currentTimeMillis()).toString().split("\\.")[0];
		now += "           ";
		now = now.substring(0, 20);
	}
		
	
	/**
	 * Codes outside the four known levels keep " WHAT " and LOG_LEVEL_UNKN.
	 */
	private void setLevel(int level)
	{	this.level = IWwksLogger.LOG_LEVEL_UNKN;
		slevel = " WHAT ";
		
		if(level == IWwksLogger.LOG_LEVEL_INFO)
		{	slevel = " INFO "; this.level = level;
		
		}if(level == IWwksLogger.LOG_LEVEL_ERROR)
		{	slevel = "ERROR "; this.level = level;
	
		}if(level == IWwksLogger.LOG_LEVEL_FATAL)
		{	slevel = "FATAL "; this.level = level;
	
		}if(level == IWwksLogger.LOG_LEVEL_WARN)	
		{	slevel = " WARN "; this.level = level;
		}
	}
	
	public Integer getSeriel()
	{	return seriel;
	}
	
	public String toString()
	{	return thread+" "+now+slevel+log;
	}

	public int getLevel()
	{	return level;
	}
}
