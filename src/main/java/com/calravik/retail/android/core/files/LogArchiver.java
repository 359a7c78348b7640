/*
 * Holds the parts a log export needs and writes the export archive. The archive is a gzip file
 * with the info lines, each as UTF-8 plus a newline, followed by the raw bytes of each input file
 * in list order. The constructor requires five arguments to be non-null and stores compressor,
 * cachePrefix and cacheSuffix unchecked. LogExporter reads these fields directly and casts appInfo
 * and compressor to concrete types.
 */
package com.calravik.retail.android.core.files;

import android.content.Context;

import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.executor.PermissionObserver;
import com.calravik.retail.android.core2.LogConfig;
import com.calravik.retail.android.core2.LogSink;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class LogArchiver implements LogSink {
	
	public final Clock config;
	public final LogConfig appInfo;
	public final PermissionObserver fileLister;

	public final Context context;
	public final String cachePrefix;
	public final String cacheSuffix;
	public final Option<Integer> sizeLimit;
	public final LogSource compressor;

	public LogArchiver(Clock config, LogConfig appInfo, PermissionObserver fileLister, LogSource compressor, Context context, String cachePrefix, String cacheSuffix, Option<Integer> sizeLimit) {
		PlotUtils.checkNotNull(config);
		PlotUtils.checkNotNull(appInfo);
		PlotUtils.checkNotNull(fileLister);
		PlotUtils.checkNotNull(context);
		PlotUtils.checkNotNull(sizeLimit);

		this.config = config;
		this.appInfo = appInfo;
		this.fileLister = fileLister;
		this.compressor = compressor;
		this.context = context;
		this.cachePrefix = cachePrefix;
		this.cacheSuffix = cacheSuffix;
		this.sizeLimit = sizeLimit;
	}
	
	public final void writeArchive(List<String> infoLines, List<File> inputFiles, String outpath) throws IOException {
		// Opening without append truncates any existing file at outpath.
		final FileOutputStream fos = new FileOutputStream(outpath);
		final GZIPOutputStream gzos;
		try {
			// The GZIP constructor writes the header and can throw; fos is closed in that case
			// because gzos does not own it yet.
			gzos = new GZIPOutputStream(fos);
		} catch (IOException e) {
			fos.close();
			throw e;
		}

		try {
			final Charset charset = Charset.forName("UTF-8");
			for (String line : infoLines) {
				gzos.write(line.getBytes(charset));
				gzos.write("\n".getBytes(charset));
			}

			for (File inputFile : inputFiles) {
				FileInputStream fis = new FileInputStream(inputFile);
				try {
					int read;
					byte[] buf = new byte[1024];
					// Copies in 1024-byte chunks until end of stream, so the size of a file does
					// not bound memory.
					while ((read = fis.read(buf, 0, 1024)) != -1) {
						gzos.write(buf, 0, read);
					}
				} finally {
					fis.close();
				}
			}
		} finally {
			try {
				// The nested finally closes gzos, and fos with it, even if writing the trailer
				// fails.
				gzos.finish();
			} finally {
				gzos.close();
			}
		}
	}

}
