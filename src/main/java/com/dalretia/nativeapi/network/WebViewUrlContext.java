package com.dalretia.nativeapi.network;

public class WebViewUrlContext {
  public String url = null;

  public WebViewUrlContext(String url) {
    this.url = url;
  }
}
