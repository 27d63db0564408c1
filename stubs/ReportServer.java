/*
 * Stand-in for the game's report server, which cannot be had here. It listens on this machine,
 * takes the POST that the game's bug report makes (on any path), and keeps each record of it
 * (UTF name, int length, bytes: the saved game, its maps and the log) as a file named after the
 * record, in a new folder per report under the given directory. It answers 200 when the body
 * reads whole, 400 otherwise.
 *
 *     java stubs/ReportServer.java [port] [directory]
 *
 * then start the game with -Dreport.url=http://127.0.0.1:<port>/report (default port 8099,
 * directory reports).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

public class ReportServer
{
	private static File root;
	private static int count = 0;

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		root = new File(args.length > 1 ? args[1] : "reports");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ReportServer::receive);
		server.start();
		System.out.println("report server on port " + port + ", keeping reports in " + root);
	}

	private static synchronized void receive(HttpExchange exchange) throws IOException
	{
		int status = 405;
		if ("POST".equals(exchange.getRequestMethod()))
		{
			status = 200;
			File folder = new File(root, System.currentTimeMillis() + "-" + (++count));
			try
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(readAll(exchange.getRequestBody())));
				folder.mkdirs();
				while (in.available() > 0)
				{
					String name = in.readUTF();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					try (FileOutputStream out = new FileOutputStream(new File(folder, name.replace('/', '_'))))
					{
						out.write(data);
					}
				}
				System.out.println("report kept in " + folder);
			}
			catch (IOException e)
			{
				System.out.println("bad report: " + e);
				status = 400;
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
