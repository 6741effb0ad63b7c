/*
 * Stand-in for the native library that Reporter loads in its static block. Its name there is
 * hidden and blank, so the JVM looks for lib.so; the build compiles this file into target/native.
 * It only tells the JVM which JNI version it needs.
 */
int JNI_OnLoad(void *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return 0x00010006; /* JNI_VERSION_1_6 */
}
