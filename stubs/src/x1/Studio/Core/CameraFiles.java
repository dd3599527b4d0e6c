// Stand-in for the camera SDK's snapshot and recording writers: a decoded frame (RGB565) to a PNG file, and the
// frames of a running call to a RIFF AVI file (one Motion-JPEG video stream with its index).
package x1.Studio.Core;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

class CameraFiles {

	static int rgb(byte[] px, int i) {
		int v = (px[2 * i] & 0xff) | ((px[2 * i + 1] & 0xff) << 8);
		int r = (v >> 11) & 0x1f, g = (v >> 5) & 0x3f, b = v & 0x1f;
		return ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
	}

	static void writePng(File file, byte[] px, int w, int h) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		byte[] row = new byte[1 + w * 3];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = rgb(px, y * w + x);
				row[1 + 3 * x] = (byte) (c >> 16);
				row[2 + 3 * x] = (byte) (c >> 8);
				row[3 + 3 * x] = (byte) c;
			}
			z.write(row);
		}
		z.close();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		try {
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(ihdr);
			d.writeInt(w);
			d.writeInt(h);
			d.write(new byte[] { 8, 2, 0, 0, 0 });
			pngChunk(out, "IHDR", ihdr.toByteArray());
			pngChunk(out, "IDAT", raw.toByteArray());
			pngChunk(out, "IEND", new byte[0]);
		} finally {
			out.close();
		}
	}

	private static void pngChunk(DataOutputStream out, String type, byte[] data) throws IOException {
		out.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}

	static byte[] jpeg(byte[] px, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb(px, y * w + x));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** AVI with one MJPG stream; the header and the index are written by close(). */
	static class Avi {
		private static final int HEADER = 224;
		private final RandomAccessFile f;
		private final int fps, w, h;
		private final ByteArrayOutputStream index = new ByteArrayOutputStream();
		private int frames;
		private int maxFrame;
		private long moviEnd = HEADER;

		Avi(File file, int fps, int w, int h) throws IOException {
			this.fps = fps;
			this.w = w;
			this.h = h;
			f = new RandomAccessFile(file, "rw");
			f.setLength(0);
			f.write(new byte[HEADER]);
		}

		int frames() {
			return frames;
		}

		int width() {
			return w;
		}

		int height() {
			return h;
		}

		void addFrame(byte[] jpg) throws IOException {
			f.seek(moviEnd);
			f.write(fourcc("00dc"));
			f.write(le(jpg.length));
			f.write(jpg);
			if ((jpg.length & 1) != 0)
				f.write(0);
			idx(fourcc("00dc"), 0x10, (int) (moviEnd - (HEADER - 4)), jpg.length);
			moviEnd = f.getFilePointer();
			frames++;
			maxFrame = Math.max(maxFrame, jpg.length);
		}

		private void idx(byte[] id, int flags, int offset, int size) throws IOException {
			index.write(id);
			index.write(le(flags));
			index.write(le(offset));
			index.write(le(size));
		}

		void close() throws IOException {
			f.seek(moviEnd);
			f.write(fourcc("idx1"));
			f.write(le(index.size()));
			f.write(index.toByteArray());
			long end = f.getFilePointer();
			ByteArrayOutputStream hd = new ByteArrayOutputStream();
			put(hd, "RIFF", (int) (end - 8), "AVI ");
			put(hd, "LIST", 192, "hdrl");
			put(hd, "avih", 56, null);
			put(hd, 1000000 / fps, maxFrame * fps, 0, 0x10, frames, 0, 1, maxFrame + 8, w, h, 0, 0, 0, 0);
			put(hd, "LIST", 116, "strl");
			put(hd, "strh", 56, "vids");
			hd.write(fourcc("MJPG"));
			put(hd, 0, 0, 0, 1, fps, 0, frames, maxFrame + 8, -1, 0);
			hd.write(le16(0));
			hd.write(le16(0));
			hd.write(le16(w));
			hd.write(le16(h));
			put(hd, "strf", 40, null);
			put(hd, 40, w, h);
			hd.write(le16(1));
			hd.write(le16(24));
			hd.write(fourcc("MJPG"));
			put(hd, w * h * 3, 0, 0, 0, 0);
			put(hd, "LIST", (int) (moviEnd - (HEADER - 4)), "movi");
			f.seek(0);
			f.write(hd.toByteArray());
			f.close();
		}

		private static void put(OutputStream o, String id, int size, String type) throws IOException {
			o.write(fourcc(id));
			o.write(le(size));
			if (type != null)
				o.write(fourcc(type));
		}

		private static void put(OutputStream o, int... v) throws IOException {
			for (int x : v)
				o.write(le(x));
		}

		private static byte[] fourcc(String s) {
			return new byte[] { (byte) s.charAt(0), (byte) s.charAt(1), (byte) s.charAt(2), (byte) s.charAt(3) };
		}

		private static byte[] le(int v) {
			return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
		}

		private static byte[] le16(int v) {
			return new byte[] { (byte) v, (byte) (v >> 8) };
		}
	}
}
