// A job's photo, which it must have, opened from the job view.

function keep() {
    view.job.save();
    return dismiss();
}
