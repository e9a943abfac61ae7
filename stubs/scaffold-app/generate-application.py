#!/usr/bin/env python3
"""Stand-in for the scaffold application's Angular AOT build: the real generate-application.py
can't be had here. For each module path given after --aot (space-joined, relative to the working
directory) it checks that the file holds an exported @NgModule class and writes
dist/scaffold-app/<n>.js, a webpack chunk that carries the module's source; exits 1 when it can't."""
import json
import os
import re
import shutil
import sys

OUTPUT = os.path.join("dist", "scaffold-app")


def main(args):
    modules = [path for arg in args if arg != "--aot" for path in arg.split(" ") if path]
    # Like ng build, the output folder is emptied before the build.
    shutil.rmtree(OUTPUT, ignore_errors=True)
    os.makedirs(OUTPUT)
    for number, module in enumerate(modules, start=1):
        if not os.path.isfile(module):
            print(f"ERROR: module {module} not found")
            return 1
        with open(module, encoding="utf-8") as source_file:
            source = source_file.read()
        if not re.search(r"@NgModule\s*\([\s\S]*?\)\s*export\s+class\s+\w+", source):
            print(f"ERROR: {module} holds no exported @NgModule class")
            return 1
        marker = "./" + module.replace(os.sep, "/")[:-len(".ts")] + ".ngfactory.js"
        with open(os.path.join(OUTPUT, f"{number}.js"), "w", encoding="utf-8") as chunk:
            chunk.write(f'(window["webpackJsonp"] = window["webpackJsonp"] || []).push([[{number}],{{\n')
            chunk.write(f'/***/ "{marker}":\n')
            chunk.write("/***/ (function(module, exports) {\n\n")
            chunk.write(f"module.exports = {json.dumps(source)};\n\n")
            chunk.write("/***/ })\n\n}]);\n")
        print(f"chunk {number}: {module}")
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
