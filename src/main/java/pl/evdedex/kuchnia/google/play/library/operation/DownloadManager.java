/*
 * Declares three calls: clear the download queue except its top entry, monitor a download, and
 * note an archive.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import pl.evdedex.kuchnia.google.play.model.Folio;

public interface DownloadManager
{
    void clearDownloadQueueExceptTop();

    void monitor(BaseFolioDownload<?> folioDownload);

    void informOfArchive(Folio folio);
}
