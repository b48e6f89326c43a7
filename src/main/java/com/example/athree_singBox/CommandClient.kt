package com.example.athree_singBox

/**
 * Same tag string as TAG_SINGBOX, so both logs share one filter.
 */
private const val TAG_CMD = "SolsaTecSingBox"
