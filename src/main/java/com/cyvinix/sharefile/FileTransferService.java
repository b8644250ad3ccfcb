/*
 * Sends a batch of content or file URIs to a peer over one TCP socket and reports progress by
 * broadcast. onHandleIntent reads the list of URI strings, the host and the port from the intent,
 * connects, and writes the file count. For each URI it then writes the file's name, its size and
 * its bytes, all on the same stream. After each file it broadcasts ACTION_SEND_FILE with a
 * counter, a running MB total and a last flag. The static stop flag on DiscoveryActivity, or any
 * per-file error, ends the batch with an interrupt broadcast, and that flag is cleared again on
 * error or when the service is destroyed.
 */
package com.cyvinix.sharefile;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.cyvinix.sharefile.model.TransferHistory;
import com.cyvinix.sharefile.ui.settings.DatabaseHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileTransferService extends IntentService
{
	/**
	 * These are the intent extra keys read by onHandleIntent. Callers must put the file list as a
	 * string ArrayList under FILE_PATHS, the host as a string, and the port as an int.
	 */
	public static final String PEER_NAME = "peer_name";
	public static final String ACTION_SEND_FILE = "com.cyvinix.sharefile.SEND_FILE";
	public static final String FILE_PATHS = "file_url";
	public static final String SERVER_ADDRESS = "go_host";
	public static final String SERVER_PORT = "go_port";
	/**
	 * Shows at most two decimals and drops trailing zeros, so 1.5 prints "1.5" and 3.0 prints "3".
	 */
	public static final DecimalFormat df = new DecimalFormat("#.##");

	/**
	 * Serves as the socket's send and receive buffer size and as the length of each file's copy
	 * buffer.
	 */
	public static final int BUFFER_SIZE = 50000;

	public FileTransferService(String name) {
		super(name);
	}

	public FileTransferService() {
		super("FileTransferService");
	}

	/**
	 * As an IntentService, this runs on a worker thread and handles queued intents one at a time.
	 * Intents with any other action are ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		ContentResolver cr = context.getContentResolver();
		String peerName = intent.getStringExtra(PEER_NAME);
		if (ACTION_SEND_FILE.equals(intent.getAction()))
		{

			// Getting ArrayList<String> of paths of all the files.
			final ArrayList<String> fileLinks = intent
					.getExtras().getStringArrayList(FILE_PATHS);
			int count = fileLinks.size();
			Log.d(FirstActivity.TAG, "Total files to be sent: " + count);

			String host = intent.getExtras().getString(SERVER_ADDRESS);
			int port = intent.getExtras().getInt(SERVER_PORT);

			Socket socket = new Socket();
			Uri uri;

			try {
				Log.i(FirstActivity.TAG, "Opening Client Socket...");
				// Binding to null picks an ephemeral local port and address. The connect then
				// waits at most 5000 ms.
				socket.bind(null);
				socket.connect((new InetSocketAddress(host, port)), 5000);

				socket.setSendBufferSize(BUFFER_SIZE);
				socket.setReceiveBufferSize(BUFFER_SIZE);

				Log.i(FirstActivity.TAG, "Client Socket Connected? - " + socket.isConnected());

				OutputStream outputStream = socket.getOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(outputStream);
				// dos writes straight through to bos, so the header fields written through dos and
				// the raw file bytes written to bos share one buffer and reach the socket in the
				// order written.
				DataOutputStream dos = new DataOutputStream(bos);

				// Sending Total Count of files to be transferred to server.
				dos.writeInt(count);

				Intent statusUpdate = new Intent();
				statusUpdate.setAction(ACTION_SEND_FILE);
				statusUpdate.putExtra("mode", "Sending...");

				// The first update reports 0 of count files and 0 MB before any data is sent.
				statusUpdate.putExtra("filecounter", 0 + "/" + count);
				statusUpdate.putExtra("data", 0 + " MB");
				statusUpdate.putExtra("last", false);

				sendBroadcast(statusUpdate);

				InputStream inputStream;
				String type, filename;
				int index, length;
				long totalBytes = 0;
				double MB;
				boolean isUri;

				//Reading file data one by one from each Uri
				for (index = 0; index < count; index++) {
					try {
						uri = Uri.parse(fileLinks.get(index));
						inputStream = cr.openInputStream(uri);
						type = cr.getType(uri);
						Log.i(FirstActivity.TAG, "File #" + (index + 1) + ": " + uri);
						Log.i(FirstActivity.TAG, "Type: " + type);
						Log.i(FirstActivity.TAG, "Length: " + inputStream.available());

						//Get Filename from uri
						String scheme = uri.getScheme();
						isUri = "content".equalsIgnoreCase(scheme);
						filename = "";
						// available() may be less than a content stream's whole size, so a content
						// uri's size comes from its SIZE column wherever the provider knows it.
						long size = inputStream.available();
						if (isUri) {
							Cursor cursor = cr.query(uri, null, null, null, null);
							if (cursor.moveToFirst()) {
								filename = new File(cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))).getName();
								int sizeColumn = cursor.getColumnIndexOrThrow(OpenableColumns.SIZE);
								if (!cursor.isNull(sizeColumn)) {
									size = cursor.getLong(sizeColumn);
								}
								Log.d(FirstActivity.TAG, "Filename from sys - " + filename);
							}
							cursor.close();
						} else if ("file".equalsIgnoreCase(scheme)) {
							filename = uri.getLastPathSegment();
							Log.d(FirstActivity.TAG, "Filename from sys - " + filename);
						} else {
							filename = uri.getLastPathSegment();
							Log.d(FirstActivity.TAG, "Filename from sys - " + filename);
						}

						// The flag is checked after the stream is opened and the name found, but
						// before any header is written. The receiver therefore reads "INTERRUPT"
						// where it expects the next file name.
						if (DiscoveryActivity.shouldStop) {
							dos.writeUTF("INTERRUPT");
							inputStream.close();

							Intent interruptIntent = new Intent();
							interruptIntent.setAction("com.cyvinix.sharefile.INTERRUPT_TRANSFER");
							sendBroadcast(interruptIntent);

							Log.d(FirstActivity.TAG, "Interrupting FileTransferService");
							break;
						}

						//Send filename & filesize of one file before sending the actual file data
						dos.writeUTF(filename);
						// For file and other non-content URIs, the size is the available() value
						// taken above.
						dos.writeLong(size);
						length = 0;
						// totalBytes adds raw byte counts, and the shift below turns them into KiB.
						// For example, 3,145,728 bytes >> 10 = 3072, and 3072 / 1024 = 3.0 MB. Any
						// remainder under 1 KiB is dropped.
						totalBytes += size;

						long totalKbytes = totalBytes >> 10;
						MB = totalKbytes / 1024d;

						// create a buffer
						byte[] buf = new byte[BUFFER_SIZE];

						BufferedInputStream bReader = new BufferedInputStream(inputStream);
						// Copies until read returns -1 at end of stream. The last chunk may be
						// shorter than the buffer, so only length bytes are written.
						while (length != -1) {
							if ((length = bReader.read(buf)) != -1) {
								bos.write(buf, 0, length);
							}
						}

						inputStream.close();
						bReader.close();

						statusUpdate = new Intent();
						statusUpdate.setAction(ACTION_SEND_FILE);
						statusUpdate.putExtra("mode", "Sending...");
						statusUpdate.putExtra("filecounter", (index + 1) + "/" + count);
						statusUpdate.putExtra("data", df.format(MB) + " MB");
						// True only after the final file of the batch, e.g. index 2 of a batch of
						// 3.
						if(index+1 == count){
							statusUpdate.putExtra("last",true);
						}else{
							statusUpdate.putExtra("last",false);
						}

						sendBroadcast(statusUpdate);
						Log.i(FirstActivity.TAG, "File #" + (index + 1) + " sent.");

					} catch (Exception e) {
						// Clears the stop flag so a later batch does not start already stopped.
						DiscoveryActivity.shouldStop = false;
						statusUpdate = new Intent();
						statusUpdate.setAction("com.cyvinix.sharefile.INTERRUPT_TRANSFER");
						sendBroadcast(statusUpdate);

						Log.e(FirstActivity.TAG, "Error occurred in main for loop of FileTransferService ->" + e.getMessage());
						// The receiver was promised every file of the batch, so the batch ends here.
						break;
					}
				}

				// Closing dos flushes bos and closes the socket's output stream, which also closes
				// the socket. The finally block therefore usually finds the socket already closed.
				dos.close();
				Log.i(FirstActivity.TAG, "File(s) written successfully.");

				// Inserting new transferHistory
				if(count != 0) {
					// The history row records the send with the peer name and the requested count
					// as text. It is written only when the list was not empty.
					new DatabaseHandler(context).insertRecord(new TransferHistory(new Date().getTime(), "S", peerName, "NA", String.valueOf(count)));
				}

			} catch (Exception e) {
				Log.e(FirstActivity.TAG, "Error occurred in FileTransferService ->" + e.getMessage());
			}finally{
				// Clean up any open sockets when done
				// transferring or if an exception occurred.
				if (!socket.isClosed()) {
					try {
						socket.close();
					} catch (IOException e) {
						Log.e(FirstActivity.TAG, "Error occurred in closing client socket ->" + e.getMessage());
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resets the shared stop flag so the next send is not interrupted at once.
		DiscoveryActivity.shouldStop = false;
		Log.i(FirstActivity.TAG, "FileTransferService destroyed.");
	}
}
