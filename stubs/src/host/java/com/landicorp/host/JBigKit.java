package com.landicorp.host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the JBIG coder of the native library landijbig: Debian's libjbig through the
 * small JNI library the build makes from stubs/src/host/c/jbig_shim.c. Each Robolectric sandbox
 * loads its own copy of it, as a native library belongs to one class loader.
 */
public class JBigKit {

	static {
		try {
			File copy = File.createTempFile("jbigshim", ".so");
			copy.deleteOnExit();
			Files.copy(new File("target/jbig/libjbigshim.so").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.load(copy.getAbsolutePath());
		} catch (IOException e) {
			throw new UnsatisfiedLinkError("jbigshim: " + e);
		}
	}

	/** One bit plane (rows of (w + 7) / 8 bytes, 1 black) to JBIG. */
	public static native byte[] encode(byte[] plane, int w, int h);

	/** JBIG to width (4), height (4) and the bit plane; null for broken data. */
	public static native byte[] decode(byte[] jbg);
}
