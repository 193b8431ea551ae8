/*
 * A plain mutable record of one download in DownManager's queue, filled through its setters.
 * DownloadAdapter reads status, progress and size to draw the row, and the tests show that status
 * 1 at progress 100 already reads COMPLETE.
 */
package dwnld.vid.apps.download;

/**
 * One queued download. status: 0 ready, 1 in progress, 2 complete, 3 downloading; size is the byte
 * length and progress the percent.
 */
public class DownItem {

	String name;
	String URL;
	int status;
	/**
	 * An int, so a length can be at most 2147483647 bytes (just under 2 GB).
	 */
	int size;
	int progress;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String URL) {
		this.URL = URL;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
}
