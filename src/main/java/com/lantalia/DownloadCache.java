package com.lantalia;

/**
 * The process's download cache; {@link DownloadRepository} hands out its one instance.
 */
public class DownloadCache {
}
