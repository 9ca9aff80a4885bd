/*
 * Holds the service and the path of a merged cache file being deleted, and takes no action when
 * the delete result arrives.
 */
package com.ixlelix.lagunikeardilaoffline;

final class MergedCacheDeleteListener implements FileDeleteTask.DeleteResultListener {
    final AudioCacheService service;

    final String path;

    MergedCacheDeleteListener(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleteResult(boolean deleted) {
    }
}
