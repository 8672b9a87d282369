/*
 * IOException with the FILE_VERIFY_FAILED error code that keeps the files that failed verification
 * and turns each of them into a "Path" error item.
 */
package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.client.util.Util;
import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;
import com.torrotix.codestation2.common.xml.ErrorItemContext;
import com.torrotix.codestation2.common.xml.WithErrorItems;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class FileVerificationException
extends IOException
implements WithErrorCode, WithErrorItems {
    private static final long serialVersionUID = 1L;

    private final List<File> failedFiles;

    public FileVerificationException() {
        // Constructors that take no file list store an empty list, so getFailedFiles and addItems
        // never see null here.
        this.failedFiles = Collections.emptyList();
    }

    public FileVerificationException(String msg) {
        super(msg);
        this.failedFiles = Collections.emptyList();
    }

    public FileVerificationException(List<File> failedFiles) {
        // The caller's list is passed through Util.immutableList, and the result is what
        // getFailedFiles returns.
        this.failedFiles = Util.immutableList(failedFiles);
    }

    public FileVerificationException(String msg, List<File> failedFiles) {
        super(msg);
        this.failedFiles = Util.immutableList(failedFiles);
    }

    public List<File> getFailedFiles() {
        return this.failedFiles;
    }

    public String getErrorCode() {
        return ErrorCode.FILE_VERIFY_FAILED;
    }

    public void addItems(ErrorItemContext context) {
        for (File file : this.failedFiles) {
            // Null entries are skipped, so a list of two files and one null adds two "Path" items.
            if (file != null) {
                context.addItem("Path", file.toString());
            }
        }
    }
}
