/*
 * Stand-in for the download library's Priority, which no registry here serves: only the value the
 * app passes.
 */
package com.coolerfall.download;

public enum Priority {
    HIGH
}
