/*
 * Receives batches of files from a sender over a TCP socket and saves each under
 * Downloads/ShareDroid with an "SD_" prefix on its name. Each connection carries an int file
 * count, then for each file a UTF name, a long byte count and exactly that many bytes; the name
 * "INTERRUPT" or the static DiscoveryActivity.shouldStop flag ends a batch early. Progress goes
 * out as ACTION_RECEIVE_FILE broadcasts with mode, filecounter, data and last extras. A batch with
 * a nonzero count is then logged to the transfer history database. The server keeps accepting
 * until an exception escapes a connection's handling.
 */
package com.cyvinix.sharefile;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.cyvinix.sharefile.model.TransferHistory;
import com.cyvinix.sharefile.ui.settings.DatabaseHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Date;

public class FileServerService extends IntentService {
    public static final String ACTION_RECEIVE_FILE = "com.cyvinix.sharefile.RECEIVE_FILE";
    public static final String SERVICE_PORT = "service_port";
    public static final String PEER_NAME = "peer_name";
    /** The same format as the sender's, but its own: DecimalFormat is not thread-safe. */
    private final DecimalFormat df = new DecimalFormat("#.##");

    public FileServerService(String name) {
        super(name);
    }

    public FileServerService() {
        super("FileServerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Socket client;
        DataInputStream inputstream;
        Context context = getApplicationContext();
        String peerName = intent.getStringExtra(PEER_NAME);



        // Other actions are ignored; the server starts only for ACTION_RECEIVE_FILE and takes its
        // port from the SERVICE_PORT extra.
        if (ACTION_RECEIVE_FILE.equals(intent.getAction())) {

            try (ServerSocket serverSocket = new ServerSocket(intent.getExtras().getInt(SERVICE_PORT))) {
                Log.i("ShareDroid", "FileServer: Ready for listening...");
                // Serves one connection at a time for as long as this intent is handled;
                // IntentService runs intents one after another on one worker thread, so later
                // intents to this service wait until this loop ends.
                while(true){
                    client = serverSocket.accept();
                    // An error on one sender's connection ends only that connection; the server
                    // goes on to accept the next.
                    try {
                        Log.i("ShareDroid", "FileServer: Client(Sender) Connected.");

                        client.setReceiveBufferSize(FileTransferService.BUFFER_SIZE);
                        // receiveFile reads raw bytes straight from inputBuffer while headers come
                        // through inputstream; the two stay in step because DataInputStream keeps
                        // no buffer of its own, so both read from the same position.
                        BufferedInputStream inputBuffer = new BufferedInputStream(client.getInputStream(), 4096);
                        inputstream = new DataInputStream(inputBuffer);

                        // A count of zero is allowed: only the first broadcast is sent and no
                        // history record is written.
                        int fileCnt = inputstream.readInt();
                        long itemSizeReceived = 0;
                        Intent statusUpdate =  new Intent();

                        statusUpdate.setAction(ACTION_RECEIVE_FILE);
                        statusUpdate.putExtra("mode","Receiving...");
                        // The first broadcast announces the batch before any bytes arrive, for
                        // example "0/3" for three files.
                        statusUpdate.putExtra("filecounter", "0/"+fileCnt);
                        statusUpdate.putExtra("data", "0 MB");
                        statusUpdate.putExtra("last",false);
                        sendBroadcast(statusUpdate);

                        for(int fc=0;fc<fileCnt;fc++) {
                            String filename = inputstream.readUTF();
                            // The flag is cleared as soon as it is seen so that the next batch is
                            // not stopped as well; the break still reaches the history write
                            // below.
                            if("INTERRUPT".equals(filename) || DiscoveryActivity.shouldStop){
                                DiscoveryActivity.shouldStop = false;

                                Intent interruptIntent = new Intent();
                                interruptIntent.setAction("com.cyvinix.sharefile.INTERRUPT_TRANSFER");
                                sendBroadcast(interruptIntent);
                                Log.d("ShareDroid", "Interrupting FileServerService");
                                break;
                            }
                            long itemSize = inputstream.readLong();

                            // Running total for the whole batch, used only for the progress text.
                            itemSizeReceived+=itemSize;

                            byte[] buf = new byte[FileTransferService.BUFFER_SIZE];

                            File file = null;
                            // From Android 11 (VERSION_CODES.R) files are added through MediaStore
                            // to the Downloads collection; older versions write straight into
                            // public external storage.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                ContentResolver resolver = context.getContentResolver();

                                ContentValues fileDetails = new ContentValues();
                                fileDetails.put(MediaStore.Audio.Media.DISPLAY_NAME,
                                        "SD_"+filename);
                                fileDetails.put(MediaStore.Audio.Media.RELATIVE_PATH,
                                        Environment.DIRECTORY_DOWNLOADS + File.separator+ "ShareDroid");

                                Uri contentUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, fileDetails);

                                OutputStream outputstream = resolver.openOutputStream(contentUri);
                                receiveFile(inputBuffer, outputstream, itemSize, buf, fc + 1);
                                Log.d("ShareDroid", "File #"+(fc+1)+" received. MediaStore Uri: "+contentUri.toString());

                            } else {
                                File dir = new
                                        File(Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_DOWNLOADS), "ShareDroid");
                                if (!dir.exists())
                                    dir.mkdirs();
                                // Keep only the last path segment so the sender cannot write outside the folder
                                file = new File(dir, "SD_" + new File(filename).getName());

                                FileOutputStream outputstream = new FileOutputStream(file);
                                receiveFile(inputBuffer, outputstream, itemSize, buf, fc + 1);
                                Log.d("ShareDroid", "File #"+(fc+1)+" received. Path: "+file.getAbsolutePath());
                            }


                            // The shift first drops the partial kilobyte, then dividing by 1024
                            // gives megabytes: 1,500,000 bytes >> 10 is 1464, and 1464 / 1024 is
                            // about 1.4297, shown as "1.43 MB".
                            double itemReceivedInMB = itemSizeReceived>>10;
                            itemReceivedInMB/=1024;
                            statusUpdate = new Intent();
                            statusUpdate.setAction(ACTION_RECEIVE_FILE);
                            statusUpdate.putExtra("mode","Receiving...");
                            statusUpdate.putExtra("filecounter", (fc+1)+"/"+fileCnt);
                            statusUpdate.putExtra("data", df.format(itemReceivedInMB)+" MB");
                            // last is true only after the final announced file, so a batch that is
                            // interrupted or has zero files never sends last=true.
                            if((fc+1) == fileCnt){
                                statusUpdate.putExtra("last",true);
                            }else {
                                statusUpdate.putExtra("last",false);
                            }
                            sendBroadcast(statusUpdate);

                        }

                        if(fileCnt!=0) {
                            DatabaseHandler dbh = new DatabaseHandler(context);
                            // Also written when INTERRUPT stopped the batch early, and it stores
                            // the announced count fileCnt, not the number of files actually saved.
                            TransferHistory th = new TransferHistory(new Date().getTime(), "R", peerName, "NA", String.valueOf(fileCnt));
                            dbh.insertRecord(th);


                        }
                    } catch (Exception e) {
                        Log.e("ShareDroid", "Error occurred in FileServerService ->" + e.getMessage());
                    } finally {
                        // Runs on every path, so a failed batch releases the sender's connection
                        // before the next accept.
                        client.close();
                    }
                }

            }
            catch(Exception e){
                // Reached when the port cannot be bound, or when accept or closing a client fails;
                // the method then returns.
                Log.e("ShareDroid","Error occurred in FileServerService ->"+e.getMessage());
            }

        }
    }

    /**
     * Copies the file's next size bytes from the connection into out, then closes out. A
     * connection that ends inside the file is a failed transfer, not a received file.
     */
    private static void receiveFile(BufferedInputStream in, OutputStream out, long size, byte[] buf, int fileNumber) throws IOException {
        BufferedOutputStream o = new BufferedOutputStream(out);
        int n;
        // Each read asks for no more than the bytes still owed to this file, so the next file's
        // header is never consumed: with 5 bytes left, at most 5 are read however large buf is.
        while(size>0 && (n = in.read(buf,0, (int)Math.min(buf.length,size)))!=-1){
            o.write(buf,0,n);
            size-=n;
        }
        // Closing flushes the buffer and closes the file or MediaStore stream underneath; it comes
        // before the length check so a short file is not left open.
        o.close();
        if (size > 0) throw new EOFException("File #" + fileNumber + " ended early.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ShareDroid", "FileServerService destroyed.");
    }
}
