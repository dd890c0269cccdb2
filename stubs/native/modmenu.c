/* Stand-in for the mod-menu library libMemoryPDALIFE.so that GameActivity.Start() loads:
 * it exports nothing, so loading it has no effect. */
