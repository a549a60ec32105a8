/*
 * Handle the main service uses to reply through a listener, check it and stop it.
 */
package relay;

public interface IWwksTcpUdpListener
{	public void send(String xml);
	public boolean isRunning();
	public boolean stopListening();
}
