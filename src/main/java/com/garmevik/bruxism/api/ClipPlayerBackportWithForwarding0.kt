package com.garmevik.bruxism.api
