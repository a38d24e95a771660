// Stand-in for OkGo's Progress (the real library can't be had here): the state of a download task, given to its listeners.
package com.lzy.okgo.model;

public class Progress {

    /** The task's tag. */
    public String tag;

    /** The share downloaded so far, 0..1. */
    public float fraction;

    /** Why the download failed, set for onError. */
    public Throwable exception;
}
