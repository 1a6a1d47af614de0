/*
 * Stand-in for SigUsb, the native USB driver library of the signature pad, which
 * cannot be had here. main() only loads it and nothing calls into it, so it holds
 * no functions: it only has to load. The build compiles it into target/libSigUsb.so.
 */
