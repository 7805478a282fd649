/*
 * Declares a readiness check and an accessor for a hosting AppCompatActivity.
 */
package com.velvatra.esfile.fileexplorer.activity;

import androidx.appcompat.app.AppCompatActivity;

public interface ActivityHost {

    boolean isReady();

    AppCompatActivity getActivity();

}
