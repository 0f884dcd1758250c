/*
 * Subclasses MediaPlayer and mirrors its state machine in one field. Each overridden call records
 * the state it leads to after the platform call returns. The prepared, completion and error
 * listeners are wrapped so those callback states are recorded too. canPerform reads the field to
 * decide whether an operation is valid now. The callback states advance only when the matching
 * listener has been set through these setters.
 */
package com.mivorio.dev614087.app1011310;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A MediaPlayer that follows its own state, so callers can ask whether an operation is allowed
 * before calling it (MediaPlayer throws, or reports an error, for a call in the wrong state).
 */
public class ManagedMediaPlayer extends MediaPlayer {

    public enum Operation { START, PAUSE, SEEK_TO, GET_POSITION, GET_DURATION }

    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR, END }

    private State state = State.IDLE;

    /** The states MediaPlayer documents as valid for each operation. */
    public boolean canPerform(Operation operation) {
        switch (operation) {
            case START:
            case SEEK_TO:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
            case PAUSE:
                return state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
            case GET_POSITION:
                return state != State.ERROR && state != State.END && state != State.PREPARING;
            // GET_DURATION lands here. It needs a source that has been prepared at least once, so
            // IDLE, INITIALIZED, PREPARING, ERROR and END refuse it.
            default:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                        || state == State.STOPPED || state == State.COMPLETED;
        }
    }

    @Override
    public void setDataSource(String path) throws IOException {
        // The state changes only after the platform call returns, so a call that throws leaves the
        // recorded state as it was.
        super.setDataSource(path);
        state = State.INITIALIZED;
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        super.setDataSource(fd, offset, length);
        state = State.INITIALIZED;
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();
        state = State.PREPARING;
    }

    @Override
    public void start() {
        super.start();
        state = State.STARTED;
    }

    @Override
    public void pause() {
        super.pause();
        state = State.PAUSED;
    }

    @Override
    public void release() {
        super.release();
        state = State.END;
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Set before forwarding, so canPerform already answers for PREPARED inside the
                // caller's listener.
                state = State.PREPARED;
                listener.onPrepared(player);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        super.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                state = State.COMPLETED;
                listener.onCompletion(player);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        super.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                // The listener's return value passes through unchanged, so it still decides
                // whether the platform then calls the completion listener.
                state = State.ERROR;
                return listener.onError(player, what, extra);
            }
        });
    }
}
