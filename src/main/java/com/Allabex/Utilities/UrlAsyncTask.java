/*
 * Base for background tasks that download from a URL and resume after the bytes already in the
 * target file. openConnection must run before getUrlConnection or getConnectionInfo, because both
 * read the connection it stores.
 */
package com.Allabex.Utilities;

import com.Allabex.AllabexMapsBaseApplication;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public abstract class UrlAsyncTask extends BaseAsyncTask
{

	private NetworkConnection connection;

	protected AllabexMapsBaseApplication app;
	protected String downloadUrl;
	protected File file;
	protected long resumeOffset = 0;
	protected long totalLength = 0;
	protected String message = "";

	protected int openConnection(URL url) throws IOException
	{
		// An existing file's length becomes the resume point, e.g. 4096 bytes on disk means the
		// request starts at 4096; with no file, resumeOffset keeps its current value, 0 at first.
		if (null != file && file.exists())
		{
			resumeOffset = file.length();
		}

		connection = new NetworkConnection(url, resumeOffset);
		return connection.openConnection();
	}

	protected final URLConnection getUrlConnection()
	{
		return connection.urlConnection;
	}

	protected final String getConnectionInfo()
	{
		return connection.getInfo();
	}

}
