/*
 * Receives WWKS XML over UDP on one port and hands each parsed message to IWwksMain; it also sends
 * replies back in chunks. run polls the stream every 20 ms and adds the bytes to a buffer. It then
 * tries to parse that buffer: a failure keeps it so later datagrams can complete it, and after
 * three failures in a row it is dumped to a file and dropped. stopListening sets stop and closes
 * the stream, which makes the next poll throw and end the loop. send works only once the stream
 * reports a remote address.
 */
package relay;

import com.bd.rowa.DatagramOutputStream;
import com.bd.rowa.WhatsTheFuck;
import com.bd.rowa.WwksDatagramInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Timestamp;

public class WwksUdpListener implements Runnable, IWwksLogger, IWwksTcpUdpListener
{	private WwksDatagramInputStream wwksDatagramInputStream;
	/**
	 * Volatile because stopListening sets it from another thread while run reads it.
	 */
	private volatile boolean stop;
	private boolean running;
	private int port;
	
	private IWwksMain main;
		
	public WwksUdpListener(IWwksMain main, int port) throws IOException
	{	this.main = main;
		this.port = port;
		
		wwksDatagramInputStream = new WwksDatagramInputStream(port);
	}

	@Override
	public synchronized boolean stopListening()
	{	stop = true;
	
		// Returns true at once when the stream is already closed, so repeated calls are harmless.
		if(wwksDatagramInputStream == null) return true;
	
		// If close throws, the method pauses half a second and returns false, leaving the stream
		// set so the call can be retried.
		try
		{	wwksDatagramInputStream.close();
		
		}catch(Exception e2) {e2.printStackTrace(); try {Thread.sleep(500);} catch (InterruptedException e) {} return false;}
		
		// After this, the loop's next available() call throws a NullPointerException; because stop
		// is already set, the outer catch breaks without writing the log file.
		wwksDatagramInputStream = null;
		
		return true;
	}

	@Override
	public void run()
	{	main.log(IWwksLogger.LOG_LEVEL_INFO, "Démarrage du Thread "+getClass().getName(), "");
		
		stop = false;
		StringBuffer buffer = new StringBuffer();
		int available;
		
		running = true;
		int cumulErreurXml = 0;
		do
		{	try {Thread.sleep(20);} catch (InterruptedException e) {}
		
			try
			{	if(wwksDatagramInputStream.available() > 0)
				{	available = wwksDatagramInputStream.available();
					byte [] tampon = new byte[available];
					wwksDatagramInputStream.read(tampon);
					buffer.append(new String(tampon));
					
					try
					{	String decoupe = "";
						String reste = "";
						String tos = buffer.toString();
					
						// When the buffer holds a whole message plus more, the first message is
						// dispatched and the buffer keeps the rest. For example,
						// "<WWKS>A</WWKS><WWKS>B" sends A and leaves "<WWKS>B" to be parsed below.
						// If that part is incomplete, it fails and stays buffered.
						if(tos.startsWith("<WWKS")) // Previens la virginité de la "prochaine" réception dans l'stream, décodage simple
						{	int fin = tos.indexOf("</WWKS>");
						
							if(fin != -1)
							{	decoupe = tos.substring(0, fin + "</WWKS>".length());
								reste = tos.substring(fin + "</WWKS>".length());
								
								if(reste.length() > 0)
								{	buffer = new StringBuffer(reste);
									main.log(IWwksLogger.LOG_LEVEL_WARN, "CUTTED REMAIN "+reste.length(), decoupe);
										WhatsTheFuck message = new WhatsTheFuck(decoupe);
									main.log(IWwksLogger.LOG_LEVEL_WARN, "FN: "+message.getFonction(), decoupe);
									main.receiveFromListener(this, message);
								}
							}
						}
						
						// Success clears the buffer and the failure count. A single complete
						// message with nothing after it reaches only this parse.
						WhatsTheFuck message = new WhatsTheFuck(buffer.toString());
					
						main.receiveFromListener(this, message);

						buffer = new StringBuffer();
						cumulErreurXml = 0;
						
					}catch(Exception exception) {
					try {main.logExc(IWwksLogger.LOG_LEVEL_ERROR, "ERR", exception);}catch(Exception ee) {ee.printStackTrace();}
						// Counts consecutive failures: half a message in one datagram fails once,
						// and the datagram that completes it resets the count to 0.
						cumulErreurXml++;
						
						// On the third failure in a row, the buffer is written to
						// EchecFoisTrois.xml in the working directory, replacing the previous
						// dump, and then discarded.
						if(cumulErreurXml > 2)
						{	main.logExc(IWwksLogger.LOG_LEVEL_ERROR, "XML à trois reprises inexploitable", exception);
							main.logExc(IWwksLogger.LOG_LEVEL_ERROR, "XML :"+buffer, exception);
							
							try
							{	OutputStream outputStream = new FileOutputStream("EchecFoisTrois.xml", false);
							
								outputStream.write(buffer.toString().getBytes());
								outputStream.close();
								
							}catch(Exception e2) {e2.printStackTrace();}
							
							buffer = new StringBuffer();
							cumulErreurXml = 0;
						}
					}
				}
			
			}catch(Exception err)
			{	if(stop) break;
				try
				{	File file = new File("Decrochages-Datagrammes.log");
					FileOutputStream fileOutputStream = new FileOutputStream(file, false);
					String txt = "";
				
	 				txt += new Timestamp(System.currentTimeMillis()).toString() +"\t";
					txt += "port "+port+"\t";
					txt += err.getClass().getName() +"\t" +err.getMessage() +"\r\n";
					txt += "\tthis.wwksDatagramInputStream="+wwksDatagramInputStream +"\r\n";
					
					fileOutputStream.write(txt.getBytes());
					fileOutputStream.close();
					
				}catch(Exception exc) {exc.printStackTrace();}
				
				err.printStackTrace();
				stop = true;
				running = false;
			}
		}while(stop == false);
		
		main.log(IWwksLogger.LOG_LEVEL_INFO, "Fin de vie du Thread "+this.getClass().getName(), "");
	
		running = false;
	}
	
	public boolean isRunning()
	{	return running;	
	}

	/**
	 * Nothing is sent after stop, or while no sender address is known yet.
	 */
	public void send(String xml)
	{	if(stop) return;
	
		String socketAddress = wwksDatagramInputStream.getRemoteAddress();
		
		if(socketAddress == null)
		{	System.out.println("socketAddress == null");
		
			return;
		}
		
		// Envoi par blocs de 768 caractères au plus
		String decoupe;
		// Splits by characters: 2000 characters go out as datagrams of 768, 768 and 464.
		while(xml.length() > 768)
		{	decoupe = xml.substring(0, 768);
			xml = xml.substring(768);
			send(socketAddress, decoupe);
		}
		
		send(socketAddress, xml);
	}
	
	/**
	 * Opens a new DatagramOutputStream for each chunk and closes it after writing. IOExceptions
	 * that occur after stop are not logged.
	 */
	private void send(String socketAddress, String bloc)
	{	try
		{	Integer distant = main.getPortDistant(new Integer(port));
			DatagramOutputStream datagramOutputStream = new DatagramOutputStream(socketAddress, distant);
			
			datagramOutputStream.write(bloc.getBytes());
			datagramOutputStream.flush();

			datagramOutputStream.close();
			
		}catch(IOException exc) {if(stop) return; main.logExc(IWwksLogger.LOG_LEVEL_ERROR, this.getClass().getName()+":89 (send) "+	exc.getClass().getName() +" "+exc.getMessage(), exc);}
	}
}
