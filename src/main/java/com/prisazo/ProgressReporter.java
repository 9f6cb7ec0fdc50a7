package com.prisazo;

/**
 * Carries one download's progress to FileDownloader's PROGRESS broadcast. Setting stopped ends the
 * download.
 */
public class ProgressReporter {

	private final FileDownloader downloader;
	private final String uri;
	volatile boolean stopped;

	public ProgressReporter(FileDownloader downloader, String uri) {
		this.downloader = downloader;
		this.uri = uri;
	}

	void report(long bytes, long total) {
		downloader.broadcastProgress(uri, bytes, total);
	}
}
