/*
 * Fetches a URL over HTTP on a background thread while a form shows a connecting ticker and a
 * progress gauge, then hands the downloaded bytes and their count to a new ReaderCanvas. The UI
 * thread and the worker share the stopped flag and the open connection. Stop sets the flag and
 * closes the connection, and the worker checks the flag after reads and before building the
 * canvas.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Ticker;

public class ConnectForm extends Form implements CommandListener
{
	/**
	 * The worker publishes the connection here as soon as it opens, so Stop can close it and
	 * interrupt a blocked read.
	 */
	HttpConnection connection;
	MobiBrowser      browser;
	Thread        thread;
	boolean       stopped;
	Gauge         gauge;
	String        url;
	int           pos;

	static final int INIT_BUF_SIZE = 1024;
	static final int BUF_SIZE_EXTENT = 16*1024;

	static class InternetConnection extends Thread { 
		final private ConnectForm form;

		InternetConnection(ConnectForm form) { 
			this.form = form;
		}

		public void run() 
		{
			byte[] data;
			HttpConnection con = null;
			InputStream in = null;

			try {
				try {			
					con = (HttpConnection)Connector.open(form.url);
					
					form.connection = con;
					con.setRequestMethod("GET");
					con.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
					con.setRequestProperty("Content-Language", Locale.LANGUAGE_CODE); 
					in = con.openInputStream();
					// Each stopped check returns quietly, and the finally block still closes the
					// stream and the connection.
					if (form.stopped) return;
					con.getType();
					int contentLength = (int)con.getLength();
					int len=0;
					// One implementation class gets its own path. With a known length its buffer
					// is four bytes larger, and with an unknown length a lone 0xff byte ends the
					// read as well as end of stream does.
					if ("com.mot.cldc.io.j2me.http.Protocol".equals(con.getClass().getName())) { // special handling for Motorola's HTTP implementation
						if (contentLength >= 0) { 
							// With a known length the gauge is rescaled to bytes. Otherwise it
							// stays at its initial empty state.
							form.gauge.setMaxValue(contentLength);
							data = new byte[contentLength+4];
							for (int offs = 0; offs < contentLength; offs += len) { 
								len = in.read(data, offs, contentLength - offs);
								if (form.stopped) return;
								if (len < 0) { 
									form.browser.error(Locale.CONNECTION_FAILURE);
									return;
								}
								form.gauge.setValue(offs + len);
							}
						} else { 
							data = new byte[INIT_BUF_SIZE];
							int count = 0;
							// Each read leaves the last four bytes free, and when only those
							// remain the buffer grows. It doubles while below 16 KB and then adds
							// 16 KB: for example 1024 becomes 2048, but 8192 becomes 24576, since
							// 16384 is not below the limit.
							while (!form.stopped && (len = in.read(data, count, data.length-count-4)) >= 0) { 
								if (len == 1 && data[count] == (byte)0xff) { 
									break;
								}
								count += len;
								if (count+4 == data.length) { 
									int newSize = (count+4)*2 < BUF_SIZE_EXTENT ? (count+4)*2 : count+4+BUF_SIZE_EXTENT;
									byte[] newData = new byte[newSize];
									System.arraycopy(data, 0, newData, 0, count);
									data = newData;
								}
							}
							contentLength = count;
						}
					} else { 
						if (contentLength >= 0) { 
							form.gauge.setMaxValue(contentLength);
							data = new byte[contentLength];
							for (int offs = 0; offs < contentLength; offs += len) { 
								len = in.read(data, offs, contentLength-offs);
								if (form.stopped) return;
								if (len < 0) { 
									form.browser.error(Locale.CONNECTION_FAILURE);
									return;
								}
								form.gauge.setValue(offs + len);
							}
						} else { 
							data = new byte[INIT_BUF_SIZE];
							int count = 0;
							while (!form.stopped && (len = in.read(data, count, data.length-count-4)) >= 0) { 
								count += len;
								if (count+4 == data.length) { 
									int newSize = (count+4)*2 < BUF_SIZE_EXTENT ? (count+4)*2 : count+4+BUF_SIZE_EXTENT;
									byte[] newData = new byte[newSize];
									System.arraycopy(data, 0, newData, 0, count);
									data = newData;
								}
							}
							contentLength = count;
						}
					}
					if (!form.stopped) {
						new ReaderCanvas(form.url, form.pos, data, contentLength, form.browser);
					}
				} finally { 
					if (in != null) in.close();
					if (con != null) con.close();
				}
			} catch (Exception x) {
				x.printStackTrace();
				System.out.println("Exception " + x);
				// An exception after Stop is expected from the closed connection, so only failures
				// not caused by Stop are reported.
				if (!form.stopped) form.browser.error(Locale.CONNECTION_FAILURE);
			}
		}

	}

	ConnectForm(String url, int pos, MobiBrowser browser) {
		super(MobiBrowser.removeHttpPrefix(url));
		this.url = url.startsWith("http://") ? url : "http://" + url;
		this.pos = pos;
		this.browser = browser;
		setCommandListener(this);
		addCommand(MobiBrowser.STOP_CMD);
		setTicker(new Ticker(Locale.CONNECTING + MobiBrowser.removeHttpPrefix(url)));
		gauge = new Gauge(null, false, 10, 0);
		append(gauge);
		Display.getDisplay(browser).setCurrent(this);
		thread = new InternetConnection(this);
		thread.start();	       
    }

	public void commandAction(Command c, Displayable d) {
		if (c == MobiBrowser.STOP_CMD) { 
			stopped = true;
			Connection con = connection;
			if (con != null) { 
				try { 
					con.close();
				} catch (IOException x) {}
			}
		}
		Display.getDisplay(browser).setCurrent(browser.menu);
	}
}
