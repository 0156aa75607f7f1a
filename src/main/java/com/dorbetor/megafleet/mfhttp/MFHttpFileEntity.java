/*
 * Entity whose content is a File, returned as the same reference the constructor received.
 */
package com.dorbetor.megafleet.mfhttp;

import java.io.File;

public class MFHttpFileEntity extends MFHttpEntity<File> {

    private File file_;

    public MFHttpFileEntity(File file) {
        file_ = file;
    }

    @Override
    public File getContent() {
        return file_;
    }
}
