package com.dalnerel.interinsuranceDev;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON: to be written (issue 5). */
public class FileDownloader extends IntentService {
    public FileDownloader() { super("FileDownloader"); }
    @Override protected void onHandleIntent(Intent intent) { }
}
