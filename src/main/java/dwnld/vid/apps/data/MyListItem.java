/*
 * Pairs a listed video's file name with its path; VideoFragment builds one for each file it finds.
 */
package dwnld.vid.apps.data;

/**
 * One saved video: its file name and the file's own full path.
 */
public class MyListItem {

	String name;
	String path;

	public MyListItem(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
}
