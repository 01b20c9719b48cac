package com.github.dorletia.bucket;

public final class R {
}
