package com.brinorio.rhino;

/**
 * What a script action asks the app to do next: open or close a view (LinkFlow), call an HTTP
 * endpoint (HttpCall) or open a URI outside the app (ExternalUriAdapter.ExternalUriAction).
 */
public interface Flow {
}
