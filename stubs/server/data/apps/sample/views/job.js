// One job, opened from the main view.

function init(job) {
    console.log("Opened " + job.title + " for " + job.customer().name);
}

function done() {
    view.job.status = "done";
    view.job.save();
    return dismiss();
}

// A dialog waits for OK; the confirmation gives the user's choice; yes starts a sync.
function sendNow() {
    dialog("Send", "App " + journey.version + ", server " + journey.server);
    if (confirmDialog("Send", "Send the job now?", "Yes", "No")) {
        journey.synchronize();
        view.message = "Sending";
    } else {
        view.message = "Not sent";
    }
}

// The server holds no endpoint for tracking, so it answers 404.
function track() {
    return journey.http("get", "track", "tracked");
}

function tracked(response) {
    view.message = "Track: " + response.status;
}
