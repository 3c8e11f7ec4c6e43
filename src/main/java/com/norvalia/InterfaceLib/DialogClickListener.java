package com.norvalia.InterfaceLib;

/**
 * Implemented by a host that wants to hear when the complaint dialog has its answer.
 */
public interface DialogClickListener {
    void onFinishEditDialog();
}
