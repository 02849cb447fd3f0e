// One job, opened from the main view.

function init(job) {
    console.log("Opened " + job.title + " for " + job.customer().name);
}

function done() {
    view.job.status = "done";
    view.job.save();
    return dismiss();
}
