/*
 * Orders files by modification timestamp, oldest first; equal timestamps compare as equal.
 */
package com.zalbetro.tv

import java.io.File

/** 按最后修改时间升序排列文件，供语音磁盘缓存使用。 */
class LastModifiedComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.lastModified(), b.lastModified())
}
