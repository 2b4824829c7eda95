package com.jetbrains.rd.ide.requests

/** How a backend result compares with the local speculative one. */
enum class SpeculativelyEqualsResult { Equals, Equivalent, Different }
