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
