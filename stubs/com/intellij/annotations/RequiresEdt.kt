// Stand-in for the IDE platform's threading annotation (the host gives the real one).
package com.intellij.util.concurrency.annotations

/**
 * Adds no EDT check here, unlike the platform's instrumented annotation.
 */
annotation class RequiresEdt
