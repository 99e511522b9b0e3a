package io.lanvira.sdk
