/*
 * Native part of ConsolePasswordGetter: reads one line from standard input, with echo off when
 * it is a terminal, and returns it without the line end; null at end of input.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

JNIEXPORT jstring JNICALL
Java_ConsolePasswordGetter_readPassword(JNIEnv *env, jclass cls)
{
    struct termios saved, quiet;
    int terminal = isatty(STDIN_FILENO) && tcgetattr(STDIN_FILENO, &saved) == 0;
    char *line = NULL;
    size_t size = 0;
    ssize_t length;
    jstring password = NULL;

    fflush(stdout);
    if (terminal) {
        quiet = saved;
        quiet.c_lflag &= ~ECHO;
        tcsetattr(STDIN_FILENO, TCSAFLUSH, &quiet);
    }
    length = getline(&line, &size, stdin);
    if (terminal)
        tcsetattr(STDIN_FILENO, TCSAFLUSH, &saved);
    if (length >= 0) {
        while (length > 0 && (line[length - 1] == '\n' || line[length - 1] == '\r'))
            line[--length] = '\0';
        password = (*env)->NewStringUTF(env, line);
        memset(line, 0, size);
    }
    free(line);
    return password;
}
