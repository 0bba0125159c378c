/*
 * Starts a real WebDAV server, Debian's rclone (`rclone serve webdav`), on loopback with basic
 * auth, serving a folder of this machine. No stand-in: the WebDAV service talks to it for real.
 */
package host;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

public class WebDavServer {
	public final String address;
	private final Process mProcess;

	/** Serves the folder on a free port. */
	public WebDavServer(File folder, String user, String password) throws Exception {
		this(folder, user, password, freePort());
	}

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public WebDavServer(File folder, String user, String password, int port) throws Exception {
		address = "http://127.0.0.1:" + port;
		mProcess = new ProcessBuilder("rclone", "serve", "webdav", folder.getAbsolutePath(),
				"--addr", "127.0.0.1:" + port, "--user", user, "--pass", password, "--dir-cache-time", "0s")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		Runtime.getRuntime().addShutdownHook(new Thread(mProcess::destroy));
		for (int i = 0; ; i++) {
			try (Socket ignored = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				if (i > 200)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	public void stop() {
		mProcess.destroy();
	}
}
