#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs that Maven resolved, puts their classes into
target/classes, rewrites their res/ into a form Debian's aapt (v1) reads, and runs aapt to make R
and target/resources.ap_. Usage: aar.py <project dir> <file with the AAR paths>."""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
base, listing = sys.argv[1], sys.argv[2]
target = os.path.join(base, 'target')
known = set(re.findall(r'android:attr/(\w+)', subprocess.run(
    ['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout))

libs, packages, missing = [], [], set()
for aar in filter(None, open(listing).read().strip().split(os.pathsep)):
    out = os.path.join(target, 'aar', os.path.basename(aar)[:-4])
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        z.extractall(out, [n for n in names if n.startswith('res/') or n == 'classes.jar'])
        manifest = z.read('AndroidManifest.xml').decode()
        rtxt = z.read('R.txt').decode() if 'R.txt' in names else ''
    if os.path.exists(os.path.join(out, 'classes.jar')):
        with zipfile.ZipFile(os.path.join(out, 'classes.jar')) as j:
            j.extractall(os.path.join(target, 'classes'))
    package = re.search(r'package="([\w.]+)"', manifest).group(1)
    # cardview's R is compiled from src/main/java with its fixed numbers.
    if rtxt.strip() and package != 'androidx.cardview':
        packages.append(package)
    if os.path.isdir(os.path.join(out, 'res')):
        libs.append(os.path.join(out, 'res'))

def files(res):
    for folder in sorted(os.listdir(res)):
        v = re.search(r'-v(\d+)', folder)
        if v and int(v.group(1)) >= 31:
            shutil.rmtree(os.path.join(res, folder))
            continue
        for f in os.listdir(os.path.join(res, folder)):
            if f.endswith('.xml'):
                yield folder, os.path.join(res, folder, f)

macros, fractions = {}, set()
for res in libs:
    for folder, path in files(res):
        if folder.startswith('values'):
            text = open(path).read()
            macros.update(re.findall(r'<macro name="(\w+)">(.*?)</macro>', text))
            fractions.update(re.findall(r'<dimen name="(\w+)">[^<]*%</dimen>', text))

def unknown(m):
    return m.group(1) not in known

for res in libs:
    for folder, path in files(res):
        text = open(path).read()
        text = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], text)
        text = re.sub(r'@dimen/(\w+)', lambda m: ('@fraction/' if m.group(1) in fractions else '@dimen/') + m.group(1), text)
        if folder.startswith('values'):
            text = re.sub(r'\s*<macro name="\w+">.*?</macro>', '', text)
            text = re.sub(r'<id name=', '<item type="id" name=', text)
            text = re.sub(r'<dimen name="(\w+)">([^<]*%)</dimen>', r'<item name="\1" type="fraction">\2</item>', text)
            text = re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                          lambda m: re.sub(r'\s*format="[^"]*"', '', m.group(0)), text)
            text = re.sub(r'\s*<item name="android:(\w+)">[^<]*</item>',
                          lambda m: '' if unknown(m) else m.group(0), text)

            def styleable_attr(m):
                if not unknown(m):
                    return m.group(0)
                missing.add(m.group(1))
                return '<attr name="android_%s"' % m.group(1)
            text = re.sub(r'<attr name="android:(\w+)"', styleable_attr, text)
        else:
            text = text.replace('"@id/', '"@+id/')
            text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: '' if unknown(m) else m.group(0), text)
        open(path, 'w').write(text)

extra = os.path.join(target, 'aar', 'extra-attrs', 'res')
os.makedirs(os.path.join(extra, 'values'), exist_ok=True)
with open(os.path.join(extra, 'values', 'attrs.xml'), 'w') as f:
    f.write('<resources>\n%s</resources>\n' % ''.join(
        '  <attr name="android_%s" format="reference|string|color|dimension|boolean|integer|float|fraction"/>\n'
        % a for a in sorted(missing)))
libs.append(extra)

gen = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(base, 'src', 'main', 'AndroidManifest.xml'),
           '-S', os.path.join(base, 'src', 'main', 'res')]
for res in libs:
    command += ['-S', res]
command += ['-I', FRAMEWORK, '--extra-packages', ':'.join(packages), '-J', gen,
            '-F', os.path.join(target, 'resources.ap_')]
sys.exit(subprocess.run(command).returncode)
