#!/usr/bin/env python3
"""Does the release server's part, and no more: POSTs a task's inputs to the plugin, polls while
the answer is RUNNING, and prints each answer.

Usage: python3 example/host.py INPUTS.json [PLUGIN_URL]
"""
import json
import sys
import time
import urllib.error
import urllib.request

PLUGIN_URL = "http://localhost:8080/rp-rest-plugin/api/general-rest"


def post(url, inputs):
    request = urllib.request.Request(url + "?action=execute", data=json.dumps(inputs).encode("utf-8"),
                                     headers={"Content-Type": "application/json"}, method="POST")
    try:
        with urllib.request.urlopen(request) as response:
            return response.status, json.load(response)
    except urllib.error.HTTPError as error:
        return error.code, json.load(error)


def main():
    with open(sys.argv[1]) as f:
        inputs = json.load(f)
    url = sys.argv[2] if len(sys.argv) > 2 else PLUGIN_URL
    while True:
        code, result = post(url, inputs)
        print("HTTP %d: %s" % (code, json.dumps(result, indent=2)))
        if result.get("executionStatus") != "RUNNING":
            return
        time.sleep(result.get("delayTillNextPoll", 5000) / 1000.0)
        inputs["executionContext"] = result.get("executionContext")


if __name__ == "__main__":
    main()
