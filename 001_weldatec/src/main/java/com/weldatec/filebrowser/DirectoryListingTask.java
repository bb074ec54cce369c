package com.weldatec.filebrowser;

/**
 * The only state is the browser passed in, handed unchanged to a.listDirectory when run.
 */
final class DirectoryListingTask implements Runnable {
    private final a browser;

    DirectoryListingTask(a b) {
        browser = b;
    }

    /**
     * Lists the directory on its own thread because the file system calls can block.
     */
    public final void run() {a.listDirectory(browser);}
}
