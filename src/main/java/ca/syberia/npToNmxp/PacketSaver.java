/*
 * Writes one NP packet to a file and reads one back with NpPacketFactory. I/O errors are logged as
 * warnings instead of being thrown, and load returns null when the path is not a readable regular
 * file or reading fails. Both streams are closed in finally blocks, and close failures are
 * ignored.
 */
package ca.syberia.npToNmxp;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Save and load packets to files.
 */
public class PacketSaver {
  public void savePacket(String file, NPPacket npPacket) {
    FileOutputStream fos = null;
    DataOutputStream dos = null;
    try {

      // FileOutputStream creates the file or truncates an existing one.
      fos = new FileOutputStream(file);
      dos = new DataOutputStream(fos);
      npPacket.write(dos);
      dos.flush();
    } catch (IOException e) {
      Log.warning(this, 6, "Could not save packet: " + npPacket.getBandId() + " to " + file, e);
    } finally {
      closeStream(fos);
      closeStream(dos);
    }
  }

  public NPPacket loadPacket(String filePath) {
    File file = new File(filePath);
    // A missing, unreadable or directory path returns null without logging.
    if (file.isFile() && file.canRead()) {
      InputStream in = null;
      DataInputStream dataIn = null;
      try {
        in = new FileInputStream(file);
        dataIn = new DataInputStream(in);
        // Exceptions other than IOException from the factory are not caught here and propagate.
        return NpPacketFactory.instance().create(dataIn);
      } catch (IOException e) {
        Log.warning(this, 5, "Could not read file: " + file, e);
        return null;
      } finally {
        closeStream(in);
        closeStream(dataIn);
      }
    }
    return(null);
  }

  private void closeStream(InputStream in) {
    if (in != null) {
      try {
        in.close();
      } catch (IOException e) {
        // don't sweat it
      }
    }
  }

  private void closeStream(OutputStream out) {
    if (out != null) {
      try {
        out.close();
      } catch (IOException e) {
        // don't sweat it
      }
    }
  }

}
