package com.teltator.music314;

/*
 * The activity that creates an instance of this dialog fragment must
 * implement this interface in order to receive event callbacks. The method
 * receives the chosen host.
 */
public interface ServerDialogListener {
    /**
     * ServerDialogFragment may pass unchecked text. ServerDialogListFragment passes only a
     * validated host.
     */
    public void onDialogPositiveClick(String hostName);
}
