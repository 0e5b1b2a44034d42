// Loaded by every page header.
// Links and forms call stopRefresh() before they leave the page: a page that
// refreshes itself (updater.js) stops refreshing, so no update arrives while
// the next page loads. It returns true, so the link or form goes ahead.
function stopRefresh()
{
  if (typeof stopUpdates == "function")
  {
    stopUpdates();
  }
  return true;
}

// Submits a form after stopping the page's refresh, as stopRefresh() does for
// links (the sensor and waveform pages submit their scale forms with it).
function safeFormSubmit(form)
{
  if (stopRefresh())
  {
    form.submit();
  }
}
